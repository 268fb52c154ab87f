/*
 * Serializable holder for one task: numeric ids, title, due date, priority, type id, version and
 * name, status, audit strings, descriptions, location and four lists of string-keyed maps
 * (addresses, contact details, fields, actions). The full constructor assigns every field except
 * distance, latitude and longitude. Those three keep 0.0f, null and null until their setters run.
 * Pairs such as priority and priorityValue, or typeID and taskType_ID, are separate fields filled
 * from separate parameters; nothing here keeps them in step.
 */
package com.cynolin.mobiliteam.core.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class TaskClass implements Serializable {



	/**
	 * Fixing the value keeps the stream version stable instead of depending on a hash Java
	 * serialization would otherwise compute from the class shape.
	 */
	private static final long serialVersionUID = -8132138657774988325L;
	/**
	 * These ids and the priority value default to 0 when only setters are used; the full
	 * constructor overwrites them.
	 */
	private int account_ID =0;
	private int assignee_ID =0;
	private int assignor_ID=0;

	private int priorityValue=0;
	private int taskType_ID=0;
	/**
	 * Text and audit fields default to null; createdOn and modifiedOn are kept as plain strings
	 * with no date parsing here.
	 */
	private String description =null;
	private String createdOn = null;
	private String createdBy = null;
	private String modifiedOn = null;
	private String modifiedBy = null;
	private String description1 = null;
	private String description2 = null;
	public String getDescription1() {
		return description1;
	}
	public void setDescription1(String description1){
	}
	public String getDescription2() {
		return description2;
	}

	public void setDescription2(String description2){
	}
	private int ID;			// Task ID
	private String title; 	// Task Title
	private String dueOn;	// Task Due On
	private int priority;
	private int typeID; 	// Task Type ID
	private int typeVersion; // Task Type version
	private String typeName; // Task Type Name
	/**
	 * Serializing a task also writes these lists, so every map value stored in them must itself be
	 * serializable or writing the object fails.
	 */
	private List<HashMap<String, ?>> addresses;
	private List<HashMap<String, ?>> contactDetails;
	private List<HashMap<String, ?>> fields;
	private List<HashMap<String, ?>> actions;

	private String status;
	/**
	 * Not a constructor argument; stays 0.0f until setDistance is called.
	 */
	private float distance;
	/**
	 * Coordinates are held as strings, so any numeric use needs parsing by the caller.
	 */
	private String latitude;
	private String longitude;

	public List<HashMap<String, ?>> getActions() {
		return actions;
	}

	/**
	 * Many parameters share a type, int or String, so passing them in the wrong order still
	 * compiles and silently swaps values. Note that iD comes first, while account_ID, assignee_ID
	 * and assignor_ID follow status.
	 */
	public TaskClass(int iD, String title, String dueOn, int priority,
			int typeID, int typeVersion, String typeName,
			List<HashMap<String, ?>> addresses,
			List<HashMap<String, ?>> contactDetails,
			List<HashMap<String, ?>> fields, List<HashMap<String, ?>> actions,
			String status, int account_ID, int assignee_ID, int assignor_ID,
			int priorityValue, int taskType_ID, String description,
			String createdOn, String createdBy, String modifiedOn, String modifiedBy, String description1, String description2){
		super();
		// The parameter name differs from the field, so no this qualifier is needed here.
		ID = iD;
		this.title = title;
		this.dueOn = dueOn;
		this.priority = priority;
		this.typeID = typeID;
		this.typeVersion = typeVersion;
		this.typeName = typeName;
		this.addresses = addresses;
		this.contactDetails = contactDetails;
		this.fields = fields;
		this.actions = actions;
		this.status = status;
		this.account_ID = account_ID;
		this.assignee_ID = assignee_ID;
		this.assignor_ID = assignor_ID;
		this.priorityValue = priorityValue;
		this.taskType_ID = taskType_ID;
		this.description = description;
		this.createdOn = createdOn;
		this.createdBy = createdBy;
		this.modifiedOn = modifiedOn;
		this.modifiedBy = modifiedBy;
		this.description1 = description1;
		this.description2 = description2;
	}

	/**
	 * Reads the same title field as gettitle, and setTitle writes the same field as settitle.
	 */
	public String getTitle() {
		return title;
	}
	public void setActions(List<HashMap<String, ?>> actions) {
		this.actions = actions;
	}



	public void setTitle(String title) {
		this.title = title;
	}



	public List<HashMap<String, ?>> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<HashMap<String, ?>> addresses) {
		this.addresses = addresses;
	}

	public List<HashMap<String, ?>> getContactDetails() {
		return contactDetails;
	}

	public void setContactDetails(List<HashMap<String, ?>> contactDetails) {
		this.contactDetails = contactDetails;
	}

	public List<HashMap<String, ?>> getFields() {
		return fields;
	}

	public void setFields(List<HashMap<String, ?>> fields) {
		this.fields = fields;
	}

	public int getAccount_ID() {
		return account_ID;
	}

	public void setAccount_ID(int account_ID) {
		this.account_ID = account_ID;
	}

	public int getAssignee_ID() {
		return assignee_ID;
	}

	public void setAssignee_ID(int assignee_ID) {
		this.assignee_ID = assignee_ID;
	}

	public int getAssignor_ID() {
		return assignor_ID;
	}

	public void setAssignor_ID(int assignor_ID) {
		this.assignor_ID = assignor_ID;
	}

	public int getPriorityValue() {
		return priorityValue;
	}

	public void setPriorityValue(int priorityValue) {
		this.priorityValue = priorityValue;
	}

	public int getTaskType_ID() {
		return taskType_ID;
	}

	public void setTaskType_ID(int taskType_ID) {
		this.taskType_ID = taskType_ID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(String modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	/**
	 * Static, so it can be read without an instance; it returns the fixed constant above.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String gettitle() {
		return title;
	}
	public void settitle(String title) {
		this.title = title;
	}
	public String getDueOn() {
		return dueOn;
	}
	public void setDueOn(String dueOn) {
		this.dueOn = dueOn;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public int getTypeID() {
		return typeID;
	}
	public void setTypeID(int typeID) {
		this.typeID = typeID;
	}
	public int getTypeVersion() {
		return typeVersion;
	}
	public void setTypeVersion(int typeVersion) {
		this.typeVersion = typeVersion;
	}
	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public float getDistance() {
		return distance;
	}
	public void setDistance(float distance) {
		this.distance = distance;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

}
