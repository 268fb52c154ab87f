/*
 * Holds one stored task row with plain getters and setters. The no-argument constructor leaves
 * taskId at 0 and the text fields null until set.
 */
package com.cynolin.mobiliteam.lib_persistence.utils;

/**
 * One task as stored locally: its server id, its JSON data, when it was stored and its status
 * ("not done" or "done").
 */
public class TaskDb {

	private int taskId;
	/**
	 * The task's JSON text, kept unparsed.
	 */
	private String data;
	private String timestamp;
	private String status;

	public TaskDb() {
	}

	public TaskDb(int taskId, String data, String timestamp, String status) {
		this.taskId = taskId;
		this.data = data;
		this.timestamp = timestamp;
		this.status = status;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
