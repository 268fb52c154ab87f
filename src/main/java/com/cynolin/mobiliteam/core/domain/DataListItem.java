/*
 * Holds one server list item as values set once in the constructor. ref is kept as the map that
 * was passed in, not a copy, so later changes to that map show through getRef.
 */
package com.cynolin.mobiliteam.core.domain;

import java.util.HashMap;

/**
 * One item of a server list: its value, code, attributes (ref, may be null) and id.
 */
public class DataListItem {

	private String value;
	private String code;
	private HashMap<String, String> ref;
	private String id;
	private boolean isDeleted;

	public DataListItem(String value, String code, HashMap<String, String> ref,
			String id, boolean isDeleted) {
		this.value = value;
		this.code = code;
		this.ref = ref;
		this.id = id;
		this.isDeleted = isDeleted;
	}

	public String getValue() {
		return value;
	}

	public String getCode() {
		return code;
	}

	public HashMap<String, String> getRef() {
		return ref;
	}

	public String getId() {
		return id;
	}

	public boolean getIsDeleted() {
		return isDeleted;
	}
}
