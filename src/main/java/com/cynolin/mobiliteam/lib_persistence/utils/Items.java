/*
 * Holds one list item row with plain getters and setters; the fields start at 0, null and false
 * until set. Attributes stays null until setAttributes is called, so readers must check it before
 * use.
 */
package com.cynolin.mobiliteam.lib_persistence.utils;

import java.util.HashMap;

/**
 * One list item row: its id, the list it belongs to, code, value and attributes.
 */
public class Items {

	private int ID;
	private int ListID;
	private String Code;
	private String Value;
	private boolean IsDeleted;
	private HashMap<String, String> Attributes;

	public int getID() {
		return ID;
	}

	public void setID(int id) {
		this.ID = id;
	}

	public int getListID() {
		return ListID;
	}

	public void setListID(int listID) {
		this.ListID = listID;
	}

	public String getCode() {
		return Code;
	}

	public void setCode(String code) {
		this.Code = code;
	}

	public String getValue() {
		return Value;
	}

	public void setValue(String value) {
		this.Value = value;
	}

	public boolean getIsDeleted() {
		return IsDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.IsDeleted = isDeleted;
	}

	public HashMap<String, String> getAttributes() {
		return Attributes;
	}

	public void setAttributes(HashMap<String, String> attributes) {
		this.Attributes = attributes;
	}
}
