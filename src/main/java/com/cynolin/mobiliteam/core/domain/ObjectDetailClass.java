/*
 * Holds the fields of one object instance as plain getters and setters with no logic between them.
 * Every text field starts as an empty string and both flags start false. A new instance therefore
 * returns no null until a setter is given null.
 */
package com.cynolin.mobiliteam.core.domain;

/**
 * One object instance as parsed from the server and stored locally.
 */
public class ObjectDetailClass {

	/**
	 * With these defaults, an unset field reads as empty text, so joining fields of a partly
	 * filled instance never shows "null".
	 */
	private String iD = "";
	private String name = "";
	private String typeID = "";
	private String accountID = "";
	private String assignorID = "";
	private String title = "";
	private String description1 = "";
	private String description2 = "";
	private String body = "";
	private String createdOn = "";
	private String key = "";
	/**
	 * Both flags default to false: an instance is neither deleted nor editable until a setter says
	 * so.
	 */
	private boolean isDeleted = false;
	private boolean canEdit = false;

	public String getID() {
		return iD;
	}

	public void setID(String iD) {
		this.iD = iD;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTypeID() {
		return typeID;
	}

	public void setTypeID(String typeID) {
		this.typeID = typeID;
	}

	public String getAccountID() {
		return accountID;
	}

	public void setAccountID(String accountID) {
		this.accountID = accountID;
	}

	public String getAssignorID() {
		return assignorID;
	}

	public void setAssignorID(String assignorID) {
		this.assignorID = assignorID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription1() {
		return description1;
	}

	public void setDescription1(String description1) {
		this.description1 = description1;
	}

	public String getDescription2() {
		return description2;
	}

	public void setDescription2(String description2) {
		this.description2 = description2;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}
}
