/*
 * Converts task JSON from the server into TaskClass objects and fills placeholder tokens in text
 * from a task's field maps. getTaskObjects splits a JSON array into its objects, and
 * getParsedDataNew turns one such object, plus a status from the caller, into a TaskClass,
 * flattening the Metadata arrays into lists of maps. replaceTokens takes a list of maps with Name
 * and Value entries and uses it to fill a template string. The class keeps no state between calls.
 */
package com.cynolin.mobiliteam.core.parsers;

import android.util.Log;

import com.cynolin.mobiliteam.core.domain.TaskClass;
import com.cynolin.mobiliteam.core.exception.DataConversionException;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser_Tasks {

	public static final String TAG="JsonParser_Tasks";

	/**
	 * Top-level keys are optional and fall back to 0 or null, and taskStatus is passed through
	 * unchanged. Returns null if any JSON read throws.
	 */
	public TaskClass getParsedDataNew(JSONObject data, String taskStatus) {

		TaskClass taskobject = null;

		try {
			JSONObject jsonObject = data;
			int id, priority = 0, typeID, typeVersion, account_ID, assignee_ID, assignor_ID, priorityValue, taskType_ID;
			id = priority = typeID = typeVersion = account_ID = assignee_ID = assignor_ID = priorityValue = taskType_ID = 0;
			String title, dueOn, typeName, createdOn, createdBy, modifiedOn, modifiedBy, description2, description1,
			description;
			title = dueOn = typeName = createdOn = createdBy = modifiedOn = modifiedBy = description2 = description1 = description = null;

			// Each list stays null when its Metadata array is absent and is an empty list when the
			// array is present but empty.
			List<HashMap<String, ?>> addresses, contactDetails, fields ,actions;
			addresses = contactDetails = fields = actions = null;

			if (jsonObject.has("ID")) {
				id = jsonObject.getInt("ID");
			}
			if (jsonObject.has("Title")) {
				title = jsonObject.getString("Title");
			}
			if (jsonObject.has("Account_ID")) {
				account_ID = jsonObject.getInt("Account_ID");
			}
			if (jsonObject.has("Assignee_ID")) {
				assignee_ID = jsonObject.getInt("Assignee_ID");
			}
			if (jsonObject.has("Assignor_ID")) {
				assignor_ID = jsonObject.getInt("Assignor_ID");
			}
			if (jsonObject.has("Description")) {
				description = jsonObject.getString("Description");
			}
			if (jsonObject.has("PriorityValue")) {
				priorityValue = jsonObject.getInt("PriorityValue");
			}
			if (jsonObject.has("TaskType_ID")) {
				taskType_ID = jsonObject.getInt("TaskType_ID");
			}
			if (jsonObject.has("DueOn")) {
				dueOn = jsonObject.getString("DueOn");
			}
			if (jsonObject.has("Priority")) {
				priority = jsonObject.getInt("Priority");
			}
			if (jsonObject.has("CreatedOn")) {
				createdOn = jsonObject.getString("CreatedOn");
			}
			if (jsonObject.has("CreatedBy")) {
				createdBy = jsonObject.getString("CreatedBy");
			}
			if (jsonObject.has("ModifiedOn")) {
				modifiedOn = jsonObject.getString("ModifiedOn");
			}
			if (jsonObject.has("ModifiedBy")) {
				modifiedBy = jsonObject.getString("ModifiedBy");
			}
			if (jsonObject.has("Description1")) {
				if (jsonObject.getString("Description1") == null) {
					description1 = "";
				} else {
					description1 = jsonObject.getString("Description1");
				}
			}
			if (jsonObject.has("Description2")) {
				if (jsonObject.getString("Description2") == null) {
					description2 = "";
				} else {
					description2 = jsonObject.getString("Description2");
				}
			}

			// Inside each Metadata entry every key read is required; a missing one throws
			// JSONException, which the catch below handles, so the method returns null.
			if (jsonObject.has("Metadata")) {
				JSONObject metaObj = jsonObject.getJSONObject("Metadata");

				// Code for getting the metadata addresses
				if (metaObj.has("Addresses")) {
					JSONArray addressesArray = metaObj
							.getJSONArray("Addresses");
					int addlength = addressesArray.length();
					addresses = new ArrayList<HashMap<String, ?>>();
					for (int i = 0; i < addlength; i++) {
						JSONObject add = addressesArray.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ID", add.getInt("ID"));
						map.put("AddressCategory",
								add.getString("AddressCategory"));
						map.put("Street1", add.getString("Street1"));
						map.put("Street2", add.getString("Street2"));
						map.put("City", add.getString("City"));
						map.put("State", add.getString("State"));
						map.put("PostalCode", add.getString("PostalCode"));
						map.put("Country", add.getString("Country"));
						map.put("Latitude", add.getString("Latitude"));
						map.put("Longitude", add.getString("Longitude"));
						map.put("Altitude", add.getString("Altitude"));

						addresses.add(map);
					}
				}

				// Code for getting the metadata contactDetails
				if (metaObj.has("ContactDetails")) {
					JSONArray contactDetailsArray = metaObj
							.getJSONArray("ContactDetails");
					int contactDetailsLength = contactDetailsArray.length();
					contactDetails = new ArrayList<HashMap<String, ?>>();
					for (int i = 0; i < contactDetailsLength; i++) {
						JSONObject cond = contactDetailsArray.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ID", cond.getInt("ID"));
						map.put("ContactDetailType",
								cond.getString("ContactDetailType"));
						map.put("ContactDetailCategory",
								cond.getString("ContactDetailCategory"));
						map.put("Value", cond.getString("Value"));
						contactDetails.add(map);
					}
				}

				// Code for getting the metadata fields
				if (metaObj.has("Fields")) {
					JSONArray fieldsArray = metaObj.getJSONArray("Fields");
					int fieldArraylength = fieldsArray.length();
					fields = new ArrayList<HashMap<String, ?>>();
					for (int i = 0; i < fieldArraylength; i++) {
						JSONObject field = fieldsArray.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("Name", field.getString("Name"));
						map.put("DisplayName", field.getString("DisplayName"));
						map.put("Value", field.getString("Value"));
						fields.add(map);
					}
				}

				// Code for getting the metadata actions
				if (metaObj.has("Actions")) {
					actions = new ArrayList<HashMap<String, ?>>();
					JSONArray actionsArray = metaObj.getJSONArray("Actions");
					int actionsArrayLength = actionsArray.length();
					for (int j = 0; j < actionsArrayLength; j++) {
						JSONObject actionObject = actionsArray.getJSONObject(j);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("Name", actionObject.getString("Name"));
						map.put("DisplayName", actionObject.getString("DisplayName"));
						map.put("Form", actionObject.getInt("Form"));
						actions.add(map);
					}	
				}
			}

			// typeID, typeVersion and typeName are never read from the JSON, so they are passed as
			// 0, 0 and null.
			taskobject = new TaskClass(id, title, dueOn, priority,
					typeID, typeVersion, typeName, addresses,
					contactDetails, fields, actions, taskStatus, account_ID,
					assignee_ID, assignor_ID, priorityValue, taskType_ID,
					description, createdOn, createdBy, modifiedOn, modifiedBy,
					description1, description2);
			// the task's location is the one of its first address
			if (addresses != null && !addresses.isEmpty()) {
				// Latitude and Longitude were stored through getString, so these casts to String
				// hold.
				taskobject.setLatitude((String) addresses.get(0).get("Latitude"));
				taskobject.setLongitude((String) addresses.get(0).get("Longitude"));
			}

		} catch (JSONException e) {
			if (AppConf.DEBUG) e.printStackTrace();
		}

		return taskobject;
	}

	/**
	 * On a parse error it returns the objects collected before the failure, or an empty list.
	 */
	public List<JSONObject> getTaskObjects(String data) {

		List<JSONObject> taskObjList = new ArrayList<JSONObject>();

		try {
			JSONArray jArray = new JSONArray(data);
			for (int i = 0; i < jArray.length(); i++) {
				taskObjList.add(jArray.getJSONObject(i));
			}

		} catch (JSONException e) {
			if (AppConf.DEBUG) Log.e(TAG, "Error occured while converting data : "+data);
			if (AppConf.DEBUG) e.printStackTrace();
		}
		return taskObjList;
	}

	/**
	 * Null or empty data gives "". Any failure, such as a null Name or Value, a null taskdata or a
	 * bad substring index, is rethrown as DataConversionException.
	 */
	public String replaceTokens(String data, List<HashMap<String, ?>> taskdata)
	throws DataConversionException {
		if (data == null || data.length() == 0) {
			return "";
		}
		try {
			for (Map<String, ?> task_data : taskdata) {
				String key = (String) task_data.get("Name");
				String value = (String) task_data.get("Value");
				// Example: Name "City" with Value "Pune" replaces every "[task.city]" in data with
				// "Pune"; the match on the lower-cased name is case-sensitive.
				data = data.replace("[task." + key.toLowerCase() + "]", value);
			}
			// Only the first match is handled. Because ".+" is greedy, in "substring(a,b,1,2)" the
			// input is "a,b".
			String patternSubstring = "substring\\((.+),([0-9]+),([0-9]+)\\)";
			Pattern p = Pattern.compile(patternSubstring);
			Matcher m = p.matcher(data);
			if(m.find()) {
				String input = m.group(1);
				int index = Integer.parseInt(m.group(2));
				int length = Integer.parseInt(m.group(3));
				// The third number is used as an end index, so "substring(ABCDEF,1,3)" becomes
				// "BC". Every copy of the matched text is replaced.
				data=data.replace(data.substring(m.start(), m.end()), input.substring(index, length));

			}
		} catch (Exception e) {
			throw new DataConversionException(
					"Exception occured during conversion of " + data);
		}
		return data;
	}
}
