/*
 * Holds one task type's stored record: a numeric id and version plus its name, data, details,
 * plugin settings, rules and timestamp, all held as Strings. The constructor sets every field, and
 * setters replace single values afterwards with no checks or conversion.
 */
package com.cynolin.mobiliteam.lib_persistence.utils;

public class TaskSchemaDb {
	private int taskTypeId;
	private int taskTypeVersion;
	private String taskTypeName;
	private String taskTypeData;
	private String taskTypeDetails;
	private String taskTypeTimestamp;
	private String taskTypePluginSettings;
	private String taskTypeRules;

	/**
	 * The argument order differs from the field order: plugin settings and rules come before the
	 * timestamp, and because all six trailing parameters are Strings, a misordered call compiles
	 * and fills the wrong fields.
	 */
	public TaskSchemaDb(int taskTypeId, int taskTypeVersion,
			String taskTypeName, String taskData, String taskDetails,
			String taskTypePluginSettings, String taskRules,
			String taskTypeTimestamp) {
		super();
		// References are stored as given, so a null argument stays null and its getter returns
		// null.
		this.taskTypeId = taskTypeId;
		this.taskTypeVersion = taskTypeVersion;
		this.taskTypeName = taskTypeName;
		this.taskTypeData = taskData;
		this.taskTypeDetails = taskDetails;
		this.taskTypeTimestamp = taskTypeTimestamp;
		this.taskTypePluginSettings = taskTypePluginSettings;
		this.taskTypeRules = taskRules;
	}

	public int getTaskTypeId() {
		return taskTypeId;
	}

	public void setTaskTypeId(int taskTypeId) {
		this.taskTypeId = taskTypeId;
	}

	public int getTaskTypeVersion() {
		return taskTypeVersion;
	}

	/**
	 * The version is stored with no range check, so zero or negative values are kept as passed.
	 */
	public void setTaskTypeVersion(int taskversion) {
		this.taskTypeVersion = taskversion;
	}

	public String getTaskTypeName() {
		return taskTypeName;
	}

	public void setTaskTypeName(String taskName) {
		this.taskTypeName = taskName;
	}

	public String getTaskTypeData() {
		return taskTypeData;
	}

	public void setTaskTypeData(String taskData) {
		this.taskTypeData = taskData;
	}

	public String getTaskTypeDetails() {
		return taskTypeDetails;
	}

	public void setTaskTypeDetails(String taskDetails) {
		this.taskTypeDetails = taskDetails;
	}

	public String getTaskTypeTimestamp() {
		return taskTypeTimestamp;
	}

	/**
	 * The timestamp is kept as the caller's String, with no parsing or format check here.
	 */
	public void setTaskTypeTimestamp(String taskTypeTimestamp) {
		this.taskTypeTimestamp = taskTypeTimestamp;
	}

	public String getTaskTypePluginSettings() {
		return taskTypePluginSettings;
	}

	public void setTaskTypePluginSettings(String taskTypePluginSettings) {
		this.taskTypePluginSettings = taskTypePluginSettings;
	}

	public String getTaskTypeRules() {
		return taskTypeRules;
	}

	public void setTaskTypeRules(String taskTypeRules) {
		this.taskTypeRules = taskTypeRules;
	}
}
