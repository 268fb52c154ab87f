/*
 * Turns a JSON array string of object records into a list of ObjectDetailClass items. For each
 * array element the constructor first stores every value in this parser's own fields through its
 * setters, then copies those fields into a new ObjectDetailClass. After construction the getters
 * therefore report the last element parsed, and getObjectClass returns the collected list.
 */
package com.cynolin.mobiliteam.core.parsers;

import android.util.Log;

import com.cynolin.mobiliteam.core.domain.ObjectDetailClass;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectDetailParser {
	/**
	 * Scratch state that is rewritten for every array element; each field starts as an empty
	 * string or false.
	 */
	private String ID = "";
	private String name = "";
	private String typeID = "";
	private String AccountID = "";
	private String AssignorID = "";
	private String title = "";
	private String description1 = "";
	private String description2 = "";
	private String body = "";
	private String CreatedOn = "";
	private boolean isDeleted = false;
	private boolean canEdit = false;
	private String key = "";
	private ObjectDetailClass objclass;
	private List<ObjectDetailClass> listclass;

	public boolean isCanEdit() {
		return this.canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	/**
	 * Each absent key is set to "" or false, so an element never keeps a value from the element
	 * before it. Any JSON or type error ends the loop, but the elements added before the error
	 * stay in the list.
	 */
	public ObjectDetailParser(String stringJsonArray) {
		try {
			listclass = new ArrayList<ObjectDetailClass>();
			JSONArray jarray = new JSONArray(stringJsonArray);
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject jobj = jarray.getJSONObject(i);
				// A numeric ID is read as an int and turned into decimal text, so 42 becomes "42";
				// a missing key gives "".
				this.setID(jobj.has("ID") ? jobj.getInt("ID") + "" : "");
				this.setCanEdit(jobj.has("canEdit") ? jobj
						.getBoolean("canEdit") : false);
				// The leading plus is a unary plus on the int, so the result is still its decimal
				// text, as with ID.
				this.setTypeID(jobj.has("ObjectType_ID") ? + jobj
						.getInt("ObjectType_ID") + "" : "");
				this.setKey(jobj.has("Key") ? jobj
						.getString("Key") + "" : "");
				this.setTitle(jobj.has("Title") ? jobj.getString("Title") : "");
				this.setAccountID(jobj.has("Account_ID") ? + jobj
						.getInt("Account_ID") + "" : "");
				this.setAssignorID(jobj.has("Assignor_ID") ?+ jobj
						.getInt("Assignor_ID") + "" : "");
				this.setDescription1(jobj.has("Description1") ? jobj
						.getString("Description1") : "");
				this.setDescription2(jobj.has("Description2") ? jobj
						.getString("Description2") : "");
				// The Metadata value is kept as the body.
				this.setBody(jobj.has("Metadata") ? jobj.getString("Metadata")
						: "");
				this.setCreatedOn(jobj.has("CreatedOn") ? jobj
						.getString("CreatedOn") : "");
				this.setDeleted(jobj.has("IsDeleted") ? jobj
						.getBoolean("IsDeleted") : false);

				objclass = new ObjectDetailClass();
				objclass.setAccountID(this.getAccountID());
				objclass.setAssignorID(this.getAssignorID());
				objclass.setBody(this.getBody());
				objclass.setID(this.getID());
				objclass.setTitle(this.getTitle());
				// No JSON key sets name, so each item gets the parser's current name, which is ""
				// during construction.
				objclass.setName(this.getName());
				objclass.setTypeID(this.getTypeID());
				objclass.setDescription1(this.getDescription1());
				objclass.setDescription2(this.getDescription2());
				objclass.setCreatedOn(this.getCreatedOn());
				objclass.setDeleted(this.isDeleted());
				objclass.setKey(this.getKey());
				objclass.setCanEdit(this.isCanEdit());

				listclass.add(objclass);
			}
		} catch (Exception e) {
			// The error is only logged in debug builds; the caller still gets the list, which may
			// be empty or partial.
			if (AppConf.DEBUG)
				Log.e("OBJECTDETAIL", "ObjectDetailParser/constructor "
						+ e.toString());
		}
	}

	/**
	 * Never null once the constructor has run, because the list is created before any parsing.
	 */
	public List<ObjectDetailClass> getObjectClass() {
		return listclass;
	}

	public String getID() {
		return this.ID;
	}

	public void setID(String iD) {
		this.ID = iD;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTypeID() {
		return this.typeID;
	}

	public void setTypeID(String typeID) {
		this.typeID = typeID;
	}

	public String getAccountID() {
		return this.AccountID;
	}

	public void setAccountID(String accountID) {
		this.AccountID = accountID;
	}

	public String getAssignorID() {
		return this.AssignorID;
	}

	public void setAssignorID(String assignorID) {
		this.AssignorID = assignorID;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription1() {
		return this.description1;
	}

	public void setDescription1(String description1) {
		this.description1 = description1;
	}

	public String getDescription2() {
		return this.description2;
	}

	public void setDescription2(String description2) {
		this.description2 = description2;
	}

	public String getBody() {
		return this.body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getCreatedOn() {
		return this.CreatedOn;
	}

	public void setCreatedOn(String createdOn) {
		this.CreatedOn = createdOn;
	}

	public boolean isDeleted() {
		return this.isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
	
	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return this.key;
	}
}
