package com.cynolin.mobiliteam.lib_persistence.utils;

import android.util.Log;

import com.cynolin.mobiliteam.core.exception.DataConversionException;
import com.cynolin.mobiliteam.core.exception.DataNotFoundException;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.core.util.DateFormatter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents profile of the user
 * 
 * 
 */
public class Profile {
	/**
	 * The log tag is taken from the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getName();
	private long rowid;
	private Date created;
	private JSONObject jsondata;
	private String status;
	private String formSchema;

	/**
	 * Constructor for Constructing Profile object
	 * 
	 * @param rowid
	 * @param data
	 * @param status
	 */
	public Profile(long rowid, String data, String status) {
		this.rowid = rowid;
		// The creation date is the time the object was built, not a stored value; callers that
		// load a saved profile must replace it with setCreated.
		created = new Date();
		// When data is null or is not valid JSON, jsondata stays null; the error is only logged,
		// and only in debug builds.
		if (data != null) {
			try {
				jsondata = new JSONObject(data);
			} catch (JSONException e) {
				if (AppConf.DEBUG) {
					Log.e(TAG, "Error occured while JOSN ceration");
				}
			}
		}
		this.status = status;
	}
	
	/**
	 * Starts with an empty JSON object so the field setters work at once; status starts as "sent"
	 * and rowid as 0.
	 */
	public Profile(String schema){
		created = new Date();
		status="sent";
		formSchema=schema;
		jsondata=new JSONObject();

	}
	
	
	/**
	 * Same as the three-argument constructor with rowid left at 0 until setRowId is called.
	 */
	public Profile(String data, String status) {
		created = new Date();
		if (data != null) {
			try {
				jsondata = new JSONObject(data);
			} catch (JSONException e) {
				if (AppConf.DEBUG) {
					Log.e(TAG, "Error occured while JOSN ceration");
				}
			}
		}
		this.status = status;
	}


	/**
	 * Get the JSON object
	 * 
	 * @return jsondata JSON object stored in Profile
	 */
	public JSONObject getDataInJson() {

		return this.jsondata;
	}

	/**
	 * This returns the json data in toString of JSONObject
	 * 
	 * @return JSON data in String format.
	 */
	public String getDataInString() {
		// Serializes whatever object jsondata holds now, including changes made through the field
		// setters.
		return this.jsondata.toString();
	}

	public long getRowId() {
		return rowid;
	}
	
	public void setRowId(long rowid) {
		this.rowid = rowid;
	}
	

	/**
	 * Get MemberID field value
	 * 
	 * @return MemberID UserID for member
	 */
	public String getMemberId() {
		// A missing field or one that cannot be read as a string comes back as an empty string, so
		// callers cannot tell absent from empty.
		String value = "";
		try {
			value = getFieldValue("MemberID");
		} catch (DataNotFoundException e) {
			value = "";
		}
		return value;

	}

	/**
	 * Set the MemberID field value
	 * 
	 * @param value
	 *            member id
	 */
	public void setMemberId(String value) {
		// A failed write is ignored and the field keeps its previous value; use setFieldValue to
		// see the failure.
		try {
			setFieldValue("MemberID", value);
		} catch (DataConversionException e) {

		}
	}

	/**
	 * Get the Email field value
	 * 
	 * @return Email Emai id
	 */
	public String getEmailId() {
		String value = "";
		try {
			value = getFieldValue("Email");
		} catch (DataNotFoundException e) {
			value = "";
		}
		return value;
	}

	/**
	 * Set the emailId field value
	 * 
	 * @param value
	 *            email id
	 */
	public void setEmailId(String value) {
		try {
			setFieldValue("Email", value);
		} catch (DataConversionException e) {

		}

	}

	/**
	 * Get Mobile field value for Profile
	 * 
	 * @return mobile mobile number
	 */
	public String getmobileNo() {

		String value = "";
		try {
			value = getFieldValue("Mobile");
		} catch (DataNotFoundException e) {
			value = "";
		}
		return value;
	}

	/**
	 * Set the mobile field value for Profile
	 * 
	 * @param value
	 *            mobile number
	 */
	public void setMobileNo(String value) {
		try {
			setFieldValue("Mobile", value);
		} catch (DataConversionException e) {

		}
	}

	/**
	 * Get the date on which object is created
	 * 
	 * @return date date on which the object created
	 */
	public Date getCreatedDate() {
		return created;
	}

	/**
	 * Get the date on which object is created
	 * 
	 * @return date date on which the object created, return type will be String
	 */
	public String getCreatedDateInString() {
		return DateFormatter.getStringDate(created);
	}

	/**
	 * Get the status of object
	 * 
	 * @return status status of object
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Set the status of object
	 * 
	 * @param status
	 *            status of the object
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Get date on which object created
	 * 
	 * @return created
	 */
	public Date getCreated() {
		return created;
	}

	/**
	 * Set date of object created
	 * 
	 * @param created
	 */
	public void setCreated(Date created) {
		this.created = created;
	}

	/**** User Profile Specific method *******/

	/**
	 * Return first name of user
	 * 
	 * @return firstName
	 */
	public String getFirstName() {
		String value = "";
		try {
			value = getFieldValue("FirstName");
		} catch (DataNotFoundException e) {
			value = "";
		}
		return value;
	}
	
	/**
	 * Get the last name of the profile
	 * 
	 * @return lastname Last name of the profile
	 */
	public String getLastName() {
		String value = "";
		try {
			value = getFieldValue("LastName");
		} catch (DataNotFoundException e) {
			value = "";
		}
		return value;
	}
	
	/**
	 * Set the last name of the profile
	 * 
	 * @param value
	 *            Last name of the profile
	 */
	public void setLastName(String value) {
		try {
			setFieldValue("LastName", value);
		} catch (DataConversionException e) {

		}
	}
	
	/**
	 * Set the first name of the profile
	 * 
	 * @param value
	 *            First name of the profile
	 */
	public void setFirstName(String value) {
		try {
			setFieldValue("FirstName", value);
		} catch (DataConversionException e) {

		}
	}
	
	/**
	 * Get the Hint question for the profile
	 * 
	 * @return hintQuestion Hint question for sign in
	 */
	public String getHintQuestion() {
		String value = "";
		try {
			value = getFieldValue("HintQuestion");
		} catch (DataNotFoundException e) {
			value = "";
		}
		return value;

	}
	
	/**
	 * Set the Hint question for the profile
	 * 
	 * @param value
	 *            Hint question for sign in
	 */
	public void setHintQuestion(String value) {
		try {
			setFieldValue("HintQuestion", value);
		} catch (DataConversionException e) {

		}
	}
	
	/**
	 * Get the hint answer for the profile
	 * 
	 * @return hintAnswer Hint answer for sign in
	 */
	public String getHintAnswer() {
		String value = "";
		try {
			value = getFieldValue("HintAnswer");
		} catch (DataNotFoundException e) {
			value = "";
		}
		return value;

	}
	
	/**
	 * Set the hint answer for the profile
	 * 
	 * @param value
	 *            Hint answer for sign in
	 */
	public void setHintAnswer(String value) {
		try {
			setFieldValue("HintAnswer", value);
		} catch (DataConversionException e) {

		}
	}

	
	
	
	/**
	 * This is common method for fetch field value for a given field name
	 * 
	 * @param fieldName
	 *            Name of field for JSON object
	 * @return value Value of field
	 * @throws DataNotFoundException
	 */
	public String getFieldValue(String fieldName) throws DataNotFoundException {

		// The key check comes first so an absent key gives DataNotFoundException rather than a
		// JSONException.
		if (!jsondata.has(fieldName)) {
			throw new DataNotFoundException("Error in extracting data for "
					+ fieldName);
		}

		String value;
		try {
			value = jsondata.getString(fieldName);
		} catch (JSONException e) {
			throw new DataNotFoundException("Error in extracting data for "
					+ fieldName);

		}
		return value;

	}

	/**
	 * This is common method for set field value for a given field name
	 * 
	 * @param key
	 *            Name of field for JSON object
	 * @param value
	 *            Value of field
	 * @throws DataConversionException
	 */

	public void setFieldValue(String key, String value)
			throws DataConversionException {
		// Writes into the same object getDataInJson returns, so holders of that object see the
		// change; a null value removes the key.
		try {
			jsondata.put(key, value);
		} catch (JSONException e) {
			throw new DataConversionException(
					"Error in extracting data for " + value, e);

		}

	}

	/**
	 * This return the form schema for this profile
	 * @return formSchema 
	 * @throws DataConversionException
	 */
	
	public JSONObject getFormSchema() throws DataConversionException{
		// Parses the schema text again on every call and returns a new object, so changes to the
		// result are not kept.
		try {
			return new JSONObject(formSchema);
		} catch (JSONException e) {
			throw new DataConversionException("Error occured while creation of schema");
		}
		
	}
	
	/**
	 * Returns the form schema as a string
	 * @return formSchema
	 */
	public String getSFormSchema(){
		return formSchema;
	}
	
	
	/**
	 * Sets the form schema
	 * @param formSchema
	 */
	public void setFormSchema(String formSchema) {
		this.formSchema = formSchema;
	}

	/**
	 * Sets the content/data 
	 * @param jsondata
	 */
	public void setDataInJson(JSONObject jsondata){
		// Stores the given object itself; later changes made through this profile or through the
		// caller's reference affect both.
		this.jsondata=jsondata;
	}
	
	
}
