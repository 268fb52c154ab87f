/*
 * Builds an auto-complete text widget object from a field's JSON. Top-level "id", "Name",
 * "Sequence" and "Status" fill id, controlname, priority and status. The "Settings" object
 * supplies the flags, and its "en" sub-object supplies the label, default value, comma-separated
 * options, description and styles. Options are split into a JSON array nested as {"options":[...]}
 * under the "options" key, and the flat map becomes JSON through writeJSON.
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCompleteTextViewParser  extends WidgetDataObjectParser{
	/** A field, cleared at the start of each call so one field's value does not carry over. */
	private String valueProperty;

	@Override
	public JSONObject getWidgetDataObject(JSONObject _field) throws WidgetParsingException {
		valueProperty = null;
		String id = "";
		String controlname = "";
		// Starts empty and is set only from "Sequence", unlike the fixed "0" of the profile
		// parsers.
		String priority = "";
		String label = "";
		String defaultvalue = "";
		String description = "";
		// Stays null when "en" has no "options", and in that case the output has no options key at
		// all.
		String[] options  =null;
		boolean required = false;
		String restriction = "";
		String status = "";
		boolean isAutoComplete=false;
		boolean isForceSelection=false;
		// Always "string" for this widget; the auto-complete behaviour is carried by the
		// isAutocomplete and force_selection flags written below.
		String type = "string";
		boolean isHidden=false;
		JSONObject styles =null;
		JSONObject styles_en =null;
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
			// Every key inside is optional, and a missing "Settings" leaves all its values at
			// their defaults. A "Settings" or "en" that is not a JSON object makes getJSONObject
			// throw, which is wrapped below.
			if (_field.has("Settings")) {
				JSONObject settings = _field.getJSONObject("Settings");
				if (settings.has("en")) {
					JSONObject en = settings.getJSONObject("en");
					if (en.has("label")) {
						label = en.getString("label");
					}
					if (en.has("value")) {
						defaultvalue = en.getString("value");
					}
					if (en.has("options")) {
						// Split on bare commas with no trimming: "Red, Green" gives ["Red","
						// Green"], and an empty string gives one empty option.
						String soption=en.getString("options");
						if(soption!=null) {
							options = soption.split(",");
						}
					}
					if (en.has("description")) {
						description = en.getString("description");

					}

					if (en.has("styles")) {
						styles_en = en.getJSONObject("styles");

					}
				}

				// getBoolean accepts a boolean or the text "true"/"false"; anything else throws
				// and ends the whole parse.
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
				if (settings.has("isAutocomplete")) {
					isAutoComplete=settings.getBoolean("isAutocomplete");
				}
				if (settings.has("force_selection")) {
					isForceSelection=settings.getBoolean("force_selection");
				}
				if (settings.has("styles")) {
					styles = settings.getJSONObject("styles");

				}
				
				if (settings.has("isHidden")) {
					isHidden = settings.getBoolean("isHidden");
				}
				
			}
			if (_field.has("Status")) {
				status = _field.getString("Status");
			}
			String hint = "";
			// Absent optional values such as styles stay null here and are left out of the JSON by
			// writeJSON.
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
			widgetDataObjectMap.put("restriction",restriction);
			widgetDataObjectMap.put("status",status);
			widgetDataObjectMap.put("styles",styles);
			widgetDataObjectMap.put("styles_en",styles_en);
			widgetDataObjectMap.put("isHidden",isHidden);
			widgetDataObjectMap.put("isAutocomplete",isAutoComplete);
			widgetDataObjectMap.put("force_selection",isForceSelection);
			// Example: options "A,B" becomes {"options":["A","B"]} under the "options" key,
			// keeping input order and any duplicates.
			if(options!=null) {
				JSONArray jsonArray=new JSONArray();
				for(String option:options) {
					jsonArray.put(option);
				}
				JSONObject oOption = new JSONObject();
				oOption.put("options",jsonArray);
				widgetDataObjectMap.put("options",oOption);
			}
			JSONObject widgetData = writeJSON(widgetDataObjectMap);

			return widgetData;
		}catch (Exception e) {
			throw  new WidgetParsingException("Error while Parsing widget type : "+getName(),e);
		}

	}

	@Override
	public String getName() {
		return "AutoComplete";
	}
}
