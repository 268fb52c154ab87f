/*
 * Reshapes a server array of task types into one map per task type with four entries.
 * taskTypeDetails is a flat copy of the header values, taskTypeData holds the metadata fields
 * keyed by field name, PluginSettings is passed through, and Rules is the rules array wrapped in
 * an object. adapt only delegates to generateClientJson, which calls createFieldObject once per
 * field.
 */
package com.cynolin.mobiliteam.core.parsers;

import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTypeJsonAdapter {

	private static String TAG = "TaskTypeJsonAdapter";

	public List<Map<String, JSONObject>> adapt(JSONArray taskTypeServerJson) {
		return generateClientJson(taskTypeServerJson);
	}
	
	private List<Map<String, JSONObject>> generateClientJson(
			JSONArray taskTypeServerJson) {

		List<Map<String, JSONObject>> clientJsonMapList = new ArrayList<Map<String, JSONObject>>();
		Map<String, JSONObject> taskClientJsonMap = null;
		try {
			for (int i = 0; i < taskTypeServerJson.length(); i++) {
				taskClientJsonMap = new HashMap<String, JSONObject>();
				JSONObject taskTypeObj = taskTypeServerJson.getJSONObject(i);

				// Every header key is required. getString throws on a missing key, which ends the
				// whole loop rather than skipping only this task type. All values are kept as
				// strings.
				String titleFormat = taskTypeObj.getString("TitleFormat");
				String descriptionFormat = taskTypeObj
						.getString("DescriptionFormat");
				String descriptionFormat2 = taskTypeObj
						.getString("DescriptionFormat2");
				String taskTypeId = taskTypeObj.getString("ID");
				String taskTypeAccountId = taskTypeObj.getString("Account_ID");
				String isDeleted = taskTypeObj.getString("IsDeleted");
				String taskName = taskTypeObj.getString("Name");
				String taskVersion = taskTypeObj.getString("Version");
				String createdOn = taskTypeObj.getString("CreatedOn");
				String createdBy = taskTypeObj.getString("CreatedBy");
				String modifiedOn = taskTypeObj.getString("ModifiedOn");
				String modifiedBy = taskTypeObj.getString("ModifiedBy");

				JSONObject taskDetailsObj = new JSONObject();
				taskDetailsObj.put("ID", taskTypeId);
				taskDetailsObj.put("Name", taskName);
				taskDetailsObj.put("Version", taskVersion);
				taskDetailsObj.put("TitleFormat", titleFormat);
				taskDetailsObj.put("DescriptionFormat", descriptionFormat);
				taskDetailsObj.put("DescriptionFormat2", descriptionFormat2);
				taskDetailsObj.put("Account_ID", taskTypeAccountId);
				taskDetailsObj.put("IsDeleted", isDeleted);
				taskDetailsObj.put("CreatedOn", createdOn);
				taskDetailsObj.put("CreatedBy", createdBy);
				taskDetailsObj.put("ModifiedOn", modifiedOn);
				taskDetailsObj.put("ModifiedBy", modifiedBy);
				
				taskClientJsonMap.put("taskTypeDetails", taskDetailsObj);

				// MetadataFields may be an array of fields or a single field object; any other
				// kind fails the cast below and ends the loop.
				Object taskFields = taskTypeObj.getJSONObject("Metadata").get(
						"MetadataFields");
				JSONObject taskFieldsData = new JSONObject();
				if(taskFields instanceof JSONArray){
					JSONArray taskFieldsArray = (JSONArray) taskFields;
					for (int j = 0; j < taskFieldsArray.length(); j++) {
						JSONObject taskData = taskFieldsArray.getJSONObject(j);
						// createFieldObject adds to the same object and returns it, so this
						// reassignment keeps the reference unchanged.
						taskFieldsData = createFieldObject(taskData,taskFieldsData);
					}
					taskClientJsonMap.put("taskTypeData", taskFieldsData);
				}else{
					JSONObject taskData = (JSONObject)taskFields;
					taskFieldsData = createFieldObject(taskData,taskFieldsData);
					taskClientJsonMap.put("taskTypeData", taskFieldsData);
				}

				taskClientJsonMap.put("PluginSettings",
						taskTypeObj.getJSONObject("PluginSettings"));

				// Rules Data.
				JSONObject taskRulesObj = new JSONObject();
				JSONArray taskRules = taskTypeObj.getJSONArray("Rules");
				taskRulesObj.put("Rules", taskRules);
				taskClientJsonMap.put("Rules", taskRulesObj);
				// The map is added last, so a task type that fails partway never appears in the
				// result, while those before it are kept.
				clientJsonMapList.add(taskClientJsonMap);
			}
		} catch (Exception e) {
			// The list built so far is still returned, and it may be empty.
			if (AppConf.DEBUG)
				Log.e(TAG, e.toString());
		}

		return clientJsonMapList;
	}

	/**
	 * Builds one field entry and stores it under the field's Name. For example,
	 * {Name:"notes",Type:"text",Settings:{isHidden:"false",en:{label:"Notes"}}} becomes "notes" ->
	 * {Name, Type, isHidden, label:"Notes"}. A later field with the same Name replaces the earlier
	 * one. If any key is missing, the entry is skipped and the object is returned unchanged,
	 * because the put is the last step.
	 */
	private JSONObject createFieldObject(JSONObject taskData,
			JSONObject taskFieldsData) {
		try{
		JSONObject fieldData = new JSONObject();
		fieldData.put("Name", taskData.getString("Name"));
		fieldData.put("Type", taskData.getString("Type"));
		JSONObject taskSettingObj = taskData.getJSONObject("Settings");
		String isHidden = taskSettingObj.getString("isHidden");
		fieldData.put("isHidden", isHidden);
		String fieldLabel = taskSettingObj.getJSONObject("en")
				.getString("label");
		fieldData.put("label", fieldLabel);
		taskFieldsData.put(taskData.getString("Name"), fieldData);
		}catch(Exception e){
			if (AppConf.DEBUG)
				Log.e(TAG+" createFieldObject", e.toString());
		}
		return taskFieldsData;
	}
}
