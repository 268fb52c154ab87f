/*
 * Plain holder for an object type's metadata: ID, name, title format, two descriptions, version,
 * deletion and edit flags, form type ID and a plugin settings JSON string. Values arrive through
 * the constructors or setters. getFromPluginSettings reads single settings out of that JSON text
 * on demand.
 */
package com.cynolin.mobiliteam.lib_persistence.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaObjectType {
	String ID = "";
	String name = "";
	int version = 0;
	String titleFormat = "";
	String desc1 = "";
	String desc2 = "";
	boolean isDeleted = false;
	String pluginsettings = "";
	private boolean canEdit = false;
	private int objectformTypeId = 0;

	public MetaObjectType() {
	}

	/**
	 * Leaves pluginsettings at its empty default, so getFromPluginSettings returns an empty string
	 * for every key until setPluginsettings is called.
	 */
	public MetaObjectType(final String ID, final String name, final String titleFormat,
			final String desc1, final String desc2, final int version,
			final boolean isDeleted) {
		// Each ternary yields its argument unchanged, so the string arguments must not be null:
		// calling equals on null throws NullPointerException.
		this.setID(ID.equals("") ? "" : ID);
		this.setName(name.equals("") ? "" : name);
		this.setTitleFormat(titleFormat.equals("") ? "" : titleFormat);
		this.setDesc1(desc1.equals("") ? "" : desc1);
		this.setDesc2(desc2.equals("") ? "" : desc2);
		this.setVersion(version == 0 ? 0 : version);
		this.setDeleted(isDeleted);
	}

	public MetaObjectType(final String ID, final String name, final String titleFormat,
			final String desc1, final String desc2, final int version,
			final boolean isDeleted, final String pluginsettings) {
		this.setID(ID.equals("") ? "" : ID);
		this.setName(name.equals("") ? "" : name);
		this.setTitleFormat(titleFormat.equals("") ? "" : titleFormat);
		this.setDesc1(desc1.equals("") ? "" : desc1);
		this.setDesc2(desc2.equals("") ? "" : desc2);
		this.setVersion(version == 0 ? 0 : version);
		this.setDeleted(isDeleted);
		this.setPluginsettings(pluginsettings);
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(final boolean canEdit) {
		this.canEdit = canEdit;
	}

	public int getObjectformTypeId() {
		return objectformTypeId;
	}

	public void setObjectformTypeId(final int objectformTypeId) {
		this.objectformTypeId = objectformTypeId;
	}

	public String getID() {
		return ID;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(final boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public void setID(final String iD) {
		this.ID = iD;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(final int version) {
		this.version = version;
	}

	public String getTitleFormat() {
		return titleFormat;
	}

	public void setTitleFormat(final String titleFormat) {
		this.titleFormat = titleFormat;
	}

	public String getDesc1() {
		return desc1;
	}

	public void setDesc1(final String desc1) {
		this.desc1 = desc1;
	}

	public String getDesc2() {
		return desc2;
	}

	public void setDesc2(final String desc2) {
		this.desc2 = desc2;
	}

	public String getPluginsettings() {
		return pluginsettings;
	}

	public void setPluginsettings(final String pluginsettings) {
		this.pluginsettings = pluginsettings;
	}

	/**
	 * Parses the settings text anew on each call and returns the key's value as text, with nested
	 * objects and arrays given as their JSON. A missing key, or text that is not a JSON object,
	 * gives an empty string.
	 */
	public String getFromPluginSettings(String key) {
		String result = "";
		try {
			JSONObject obj = new JSONObject(this.getPluginsettings());
			if (obj.has(key)) {
				result = obj.get(key).toString();
			} else {
				result = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
