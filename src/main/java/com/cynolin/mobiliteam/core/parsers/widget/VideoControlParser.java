/*
 * Maps a video field definition to its widget data object. getWidgetDataObject reads the top-level
 * ID, Name, Sequence and Status and the present Settings entries into instance fields, then hands
 * them as a map to the inherited writeJSON. Fields are overwritten only when their key exists, so
 * an instance reused for another field carries forward whatever that field lacks. Failures are
 * logged in debug builds and rethrown as WidgetParsingException.
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import android.util.Log;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Parses a video field into the client type "video", the name getName also returns.
 */
public class VideoControlParser extends WidgetDataObjectParser {
	String id = "", controlname = "", priority = "", label = "";
	String defaultvalue = "", description = "";
	boolean required = false;
	String restriction = "";
	String status = "";
	String type = "video";
	String hint = "";
	boolean isHidden = false;
	JSONObject styles = null;
	JSONObject styles_en = null;
	/**
	 * valueProperty starts null and is set only from Settings.valueProperty.
	 */
	private String valueProperty;

	@Override
	public JSONObject getWidgetDataObject(JSONObject _field) throws WidgetParsingException {

		try {
			// The id is read from the upper-case key ID.
			if (_field.has("ID"))
				id = _field.getString("ID");

			if (_field.has("Name"))
				controlname = _field.getString("Name");

			if (_field.has("Sequence"))
				priority = _field.getString("Sequence");

			if (_field.has("Settings")) {
				JSONObject settings = _field.getJSONObject("Settings");

				// Only label, value and description come from Settings.en. Nothing here assigns
				// styles_en, so the output's styles_en stays null.
				if (settings.has("en")) {
					JSONObject en = settings.getJSONObject("en");

					if (en.has("label"))
						label = en.getString("label");

					if (en.has("value"))
						defaultvalue = en.getString("value");

					if (en.has("description"))
						description = en.getString("description");
				}


				if (settings.has("required"))
					required = settings.getBoolean("required");

				if (settings.has("valueProperty"))
					valueProperty = settings.getString("valueProperty");

				if (settings.has("restriction"))
					restriction = settings.getString("restriction");

				if (settings.has("styles"))
					styles = settings.getJSONObject("styles");

				if (settings.has("isHidden"))
					isHidden = settings.getBoolean("isHidden");
			}

			if (_field.has("Status"))
				status = _field.getString("Status");

			// hint is reset on every call, so it is always empty in the output.
			hint = "";

			Map<String, Object> widgetDataObjectMap = new HashMap<String, Object>();
			widgetDataObjectMap.put("type", type);
			widgetDataObjectMap.put("id", id);
			widgetDataObjectMap.put("defaultvalue", defaultvalue);
			widgetDataObjectMap.put("priority", priority);
			widgetDataObjectMap.put("hint", hint);
			widgetDataObjectMap.put("name", label);
			widgetDataObjectMap.put("valueProperty", valueProperty);
			widgetDataObjectMap.put("controlname", controlname);
			widgetDataObjectMap.put("description", description);
			widgetDataObjectMap.put("required", required);
			widgetDataObjectMap.put("restriction", restriction);
			widgetDataObjectMap.put("status", status);
			widgetDataObjectMap.put("styles", styles);
			widgetDataObjectMap.put("styles_en", styles_en);
			widgetDataObjectMap.put("isHidden", isHidden);

			return writeJSON(widgetDataObjectMap);
		} catch (Exception e) {
			// The exception text is logged only when AppConf.DEBUG is set.
			if (AppConf.DEBUG) {
				Log.e("VoiceControlParser", "" + e.toString());
			}

			throw new WidgetParsingException("Error while Parsing widget type : " + getName(), e);
		}
	}

	@Override
	public String getName() {
		// Same text as the type field written into the output.
		return "video";
	}
}
