/*
 * Base for the widget parsers: each subclass turns one JSON field description into a flat widget
 * JSON object and names the type it handles. These helpers build that output and read the "Value"
 * key.
 */
package com.cynolin.mobiliteam.core.parsers.factory;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WidgetDataObjectParser {
	/**
	 * Copies each map entry into a new JSONObject, and a null value leaves its key out. On a
	 * JSONException, the entries already copied are returned.
	 */
	protected JSONObject writeJSON(Map<String,Object> objectMap) {
		JSONObject jsonObject = new JSONObject();
		try {
			Set<String> keySet = objectMap.keySet();
			Iterator<String> itr = keySet.iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				jsonObject.put(key, objectMap.get(key));
			}
			return jsonObject;
		} catch (JSONException e) {
			if (AppConf.DEBUG) {
				e.printStackTrace();
			}
		}
		return jsonObject;
	}
	public abstract JSONObject getWidgetDataObject(JSONObject _field)throws WidgetParsingException;
	/**
	 * The literal text "null" becomes "". If the read throws, the initial "" is returned.
	 */
	protected  String getDefaultValue(JSONObject _field){
		String  defaultvalue= "";
		try {
			defaultvalue = _field.getString("Value");
			if (defaultvalue!=null&& "null".equals(defaultvalue)) {
				defaultvalue = "";
			}
		} catch (JSONException e) {
			if (AppConf.DEBUG) {
				e.printStackTrace();
			}
		}
		return defaultvalue;
	}
	public abstract String getName();
}
