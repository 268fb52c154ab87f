/*
 * Holds one saved form row with getters and setters. The names of the hidden controls are kept as
 * JSON text and parsed on each read, so the object stays plain Serializable data. A form made with
 * null hidden controls, or with the no-argument constructor, holds an empty array.
 */
package com.cynolin.mobiliteam.lib_persistence.utils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One filled form as stored locally: id is the local row, formId the form type, taskId the task it
 * belongs to (0 for none). Serializable, as it travels in Intents; the hidden controls are kept as
 * JSON text for that reason.
 */
public class FormDb implements Serializable {

	/**
	 * A fixed value, so the serialized form does not depend on the default id computed from the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 from either constructor until setId gives it the stored row id.
	 */
	private int id;
	private int formId;
	private int taskId;
	private String name;
	private String data;
	private String status;
	private String timestamp;
	private String hiddenControls = "[]";
	private boolean formPrinted;

	public FormDb() {
	}

	public FormDb(int formId, int taskId, String name, String data,
			String status, String timestamp, String hiddenControls) {
		this.formId = formId;
		this.taskId = taskId;
		this.name = name;
		this.data = data;
		this.status = status;
		this.timestamp = timestamp;
		this.hiddenControls = hiddenControls == null ? "[]" : hiddenControls;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFormId() {
		return formId;
	}

	public void setFormId(int formId) {
		this.formId = formId;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The names of the controls that were hidden when the form was saved; empty when the stored
	 * text is not a JSON array.
	 */
	public JSONArray getHiddenControls() {
		try {
			// Returns a new array on each call, so editing the returned array changes nothing
			// stored until it is passed to setHiddenControls.
			return new JSONArray(hiddenControls);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	public void setHiddenControls(JSONArray hiddenControls) {
		// Stores the array's JSON text, for example ["note","photo"].
		this.hiddenControls = hiddenControls.toString();
	}

	public boolean isFormPrinted() {
		return formPrinted;
	}

	public void setFormPrinted(boolean formPrinted) {
		this.formPrinted = formPrinted;
	}
}
