/*
 * Turns a profile field into a "plaintext" widget object. Only "Name" and "Value" are taken from
 * the input, with "Name" filling both the name and controlname keys, and every other key gets a
 * fixed default. The parser registers under "ProfilePlainText", which differs from the "plaintext"
 * type it writes.
 */
package com.cynolin.mobiliteam.core.parsers.profile;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileLabelParser extends WidgetDataObjectParser {
	@Override
	public JSONObject getWidgetDataObject(JSONObject _field) throws WidgetParsingException {
		String id = "";
		String controlname = "";
		// Fixed at "0", since no input key changes it; the widget parsers instead start from ""
		// and read "Sequence".
		String priority = "0";
		String label = "";
		String defaultvalue = "";
		String description = "";
		boolean required = false;
		String restriction = "";
		String status = "";


		String type = "plaintext";
		String hint = "";
		// Both style objects stay null, so writeJSON drops the styles and styles_en keys from the
		// output.
		JSONObject styles = null;
		JSONObject styles_en = null;
		Map<String,Object> widgetDataObjectMap=new HashMap<>();
		try {
			if (_field.has("canEdit")) {
				_field.getString("canEdit");
			}
			if (_field.has("Name")) {
				controlname = _field.getString("Name");
				label = controlname;
			}
			
			// Through getDefaultValue, a "Value" whose text is "null" yields defaultvalue "". For
			// example, {"Name":"Email","Value":"a@b"} gives name and controlname "Email" and
			// defaultvalue "a@b".
			if (_field.has("Value")) {
				defaultvalue = getDefaultValue(_field);
			}
			widgetDataObjectMap.put("type",type);
			widgetDataObjectMap.put("id",id);
			widgetDataObjectMap.put("defaultvalue",defaultvalue);
			widgetDataObjectMap.put("priority",priority);
			widgetDataObjectMap.put("hint",hint);
			widgetDataObjectMap.put("name",label);
			widgetDataObjectMap.put("controlname",controlname);
			widgetDataObjectMap.put("description",description);
			widgetDataObjectMap.put("required",required);
			widgetDataObjectMap.put("restriction",restriction);
			widgetDataObjectMap.put("status",status);
			widgetDataObjectMap.put("styles",styles);
			widgetDataObjectMap.put("styles_en",styles_en);
			return writeJSON(widgetDataObjectMap);
		}catch (Exception e) {
			throw  new WidgetParsingException("Error while Parsing widget type : "+getName(),e);
		}
	}

	@Override
	public String getName() {
		return "ProfilePlainText";
	}
}
