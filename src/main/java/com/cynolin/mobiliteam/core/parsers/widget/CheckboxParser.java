/*
 * Builds a single-checkbox widget object of type "boolean", registered as "CheckBox". It reads
 * top-level "id", "Name", "Sequence" and "Status". From "Settings" it takes required,
 * valueProperty, restriction, styles and isHidden, and from the "en" sub-object the label, value,
 * description and styles. It then turns the flat map into JSON through writeJSON and produces no
 * options.
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CheckboxParser  extends WidgetDataObjectParser{
	private String valueProperty;

	@Override
	public JSONObject getWidgetDataObject(JSONObject _field) throws WidgetParsingException {
		String id = "";
		String controlname = "";
		String priority = "";
		String label = "";
		String defaultvalue = "";
		String description = "";
		boolean required = false;
		String restriction = "";
		String status = "";
		// The output type is "boolean" while the registered name is "CheckBox"; the factory looks
		// the parser up by the name, not by this type.
		String type = "boolean";
		boolean isHidden = false;
		JSONObject styles = null;
		JSONObject  styles_en = null;
		try {
			if (_field.has("id")) {
				id = _field.getString("id");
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

					if (en.has("styles")) {
						styles_en = en.getJSONObject("styles");

					}
					// Copied as text. Unlike in the checkbox-list parser, a "null" text is kept as
					// "null" rather than cleared.
					if (en.has("value")) {
						defaultvalue = en.getString("value");
					}
					if (en.has("description")) {
						description = en.getString("description");
					}

					if (en.has("styles")) {
						styles_en = en.getJSONObject("styles");
					}


				}
				// Defaults to false; a non-boolean value makes getBoolean throw, and that is
				// wrapped below.
				if (settings.has("required")) {
					required = settings.getBoolean("required");
				}
				if (settings.has("valueProperty")) {
					valueProperty = settings.getString("valueProperty");
				}
				if (settings.has("restriction")) {
					restriction = settings.getString("restriction");
				}

				if (settings.has("restriction_regex")) {
					settings.getString("restriction_regex");
				}
				if (settings.has("styles")) {
					styles = settings.getJSONObject("styles");
				}
				if (settings.has("isHidden")) {
					isHidden = settings.getBoolean("isHidden");
				}
				
				
			}
			// Status comes from the top level of the field, not from "Settings"; without it,
			// status stays "".
			if (_field.has("Status")) {
				status = _field.getString("Status");
			}
			String hint = "";
			Map<String,Object> widgetDataObjectMap=new HashMap<>();
			widgetDataObjectMap.put("type",type);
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
			
			// Keys holding null, such as styles when "Settings" has none, are dropped by
			// writeJSON.
			JSONObject widgetData = writeJSON(widgetDataObjectMap);

			return widgetData;
		}catch (Exception e) {
			throw  new WidgetParsingException("Error while Parsing widget type : "+getName(),e);
		}
	}

	@Override
	public String getName() {
		return "CheckBox";
	}
}
