/*
 * Builds a widget object of type "Image" from a field's JSON and registers under the same name. It
 * reads the top-level upper-case "ID", plus "Name", "Sequence" and "Status". From "Settings" it
 * takes required, valueProperty, restriction, styles, isHidden, compression and
 * file_number_restriction, and from the "en" sub-object the label, value and description. The
 * values are held in instance fields and copied into a map that writeJSON turns into JSON.
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import android.util.Log;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ButtonParser extends WidgetDataObjectParser {
	private String valueProperty;
	String id = "";
	String controlname = "";
	String priority = "";
	String label = "";
	String defaultvalue = "";
	String description = "";
	boolean required = false;
	String restriction = "";
	String status = "";
	/**
	 * Both the output type and getName are "Image".
	 */
	String type = "Image";
	String hint = "";
	String compression = "";
	boolean isHidden = false;
	/**
	 * Filled from the "file_number_restriction" setting and written under the "limit" key.
	 */
	String limit = "";
	
	JSONObject styles = null;
	/**
	 * Never assigned in this class, so its null value makes writeJSON omit the styles_en key.
	 */
	JSONObject  styles_en = null;

	@Override
	public JSONObject getWidgetDataObject(JSONObject _field) throws WidgetParsingException {
		try {
		
				// The key here is upper-case "ID"; a lower-case "id" in the input is not read by
				// this parser.
				if (_field.has("ID")) {
					id = _field.getString("ID");
				}
				if (_field.has("Name")) {
					controlname = _field.getString("Name");
				}
				if (_field.has("Sequence")) {
					priority = _field.getString("Sequence");
				}
				if (_field.has("Settings")) {
					JSONObject settings = _field.getJSONObject("Settings");
					if (settings.has("en")) {
						JSONObject  en = settings.getJSONObject("en");
						if (en.has("label")) {
							label = en.getString("label");
						}
						if (en.has("value")) {
							defaultvalue = en.getString("value");
						}
						
						if (en.has("description")) {
							description = en.getString("description");
						}
					}

					if (settings.has("required")) {
						required = settings.getBoolean("required");
					}
					if (settings.has("valueProperty")) {
						valueProperty = settings.getString("valueProperty");
					}
					if (settings.has("restriction")) {
						restriction = settings.getString("restriction");
					}

					if (settings.has("styles")) {
						styles = settings.getJSONObject("styles");

					}
					
					if (settings.has("isHidden")) {
						isHidden = settings.getBoolean("isHidden");
					}
					// Read as text and passed to the output unchanged, under the same
					// "compression" key.
					if (settings.has("compression")) {
						compression = settings.getString("compression");
					}
					if (settings.has("file_number_restriction")) {
						limit = settings.getString("file_number_restriction");
					}
				}
				if (_field.has("Status")) {
					status = _field.getString("Status");
				}
				// Always reset to "" before output, so the hint key is present but empty.
				hint = "";
				Map<String,Object> widgetDataObjectMap=new HashMap<>();
				widgetDataObjectMap.put("type", type);
				widgetDataObjectMap.put("id",id);
				widgetDataObjectMap.put("defaultvalue",defaultvalue);
				widgetDataObjectMap.put("priority",priority);
				widgetDataObjectMap.put("hint",hint);
				widgetDataObjectMap.put("name",label);
				widgetDataObjectMap.put("controlname",controlname);
				widgetDataObjectMap.put("description",description);
				widgetDataObjectMap.put("required",required);
				widgetDataObjectMap.put("valueProperty",valueProperty);
				widgetDataObjectMap.put("restriction",restriction);
				widgetDataObjectMap.put("status",status);
				widgetDataObjectMap.put("styles",styles);
				widgetDataObjectMap.put("styles_en",styles_en);
				widgetDataObjectMap.put("isHidden",isHidden);
				widgetDataObjectMap.put("compression",compression);
				widgetDataObjectMap.put("limit",limit);
				return writeJSON(widgetDataObjectMap);
		} catch (Exception e) {
			// In debug builds, the error is logged under the "ButtonParser" tag before being
			// wrapped and rethrown.
			if (AppConf.DEBUG)
				Log.e("ButtonParser", "" + e.toString());
			throw  new WidgetParsingException("Error while Parsing widget type : "+getName(),e);
		}
	}

	@Override
	public String getName() {
		return "Image";
	}
}
