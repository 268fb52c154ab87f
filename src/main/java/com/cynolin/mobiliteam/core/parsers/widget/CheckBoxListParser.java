/*
 * Builds a checkbox-list widget object from a field's JSON; both its type and its registered name
 * are "CheckboxList". It reads the same keys as the auto-complete parser and also the "keypad",
 * "readOnly" and "maxlength" settings. A missing or "null" "en" value becomes "", and
 * comma-separated options become a nested {"options":[...]} object before writeJSON builds the
 * result.
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckBoxListParser extends WidgetDataObjectParser {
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
		
		boolean isHidden = false;
		JSONObject styles = null;
		JSONObject  styles_en = null;
		// Keypad text from settings, passed through as is, and "" when the setting is absent.
		String  keypad ="";
		boolean readOnly=false;
		try {
			// Read from the "maxlength" setting but written under the "limit" key.
			String maxLength="";
			String[] options  =null;
			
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
					if (en.has("value")) {
						defaultvalue = en.getString("value");
						// The text "null" is mapped to "", so {"value":"null"} yields defaultvalue
						// "" rather than the four-letter word.
						if (defaultvalue==null|| "null".equals(defaultvalue)) {
							defaultvalue = "";
						}
					}
					if (en.has("options")) {
						String soption=en.getString("options");
						if(soption!=null) {
							// No trimming: "Yes,No" gives ["Yes","No"] while "Yes, No" gives
							// ["Yes"," No"], and "" gives a single empty option.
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
				if (settings.has("keypad")) {
					keypad = settings.getString("keypad");
				}
				if (settings.has("styles")) {
					styles = settings.getJSONObject("styles");
				}
				if (settings.has("isHidden")) {
					isHidden = settings.getBoolean("isHidden");
				}
				// Defaults to false. The value must be a boolean or the text "true"/"false", or
				// getBoolean throws and the parse fails.
				if(settings.has("readOnly")) {
					readOnly=settings.getBoolean("readOnly");
				}
				if (settings.has("maxlength")) {
					maxLength =settings.getString("maxlength");
				}	
			}
			if (_field.has("Status")) {
				status = _field.getString("Status");
			}
			// The type string matches getName here, unlike the checkbox and auto-complete parsers.
			String type ="CheckboxList";
			String hint = "";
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
			widgetDataObjectMap.put("keypad",keypad);
			widgetDataObjectMap.put("isHidden",isHidden);
			widgetDataObjectMap.put("readOnly",readOnly);
			widgetDataObjectMap.put("limit",maxLength);
			// Without options the key is omitted. With them, the array keeps the input order and
			// any duplicates, for example "A,A" gives ["A","A"].
			if(options!=null) {
				JSONArray jsonArray=new JSONArray();
				for(String option:options) {
					jsonArray.put(option);
				}
				JSONObject oOption = new JSONObject();
				oOption.put("options",jsonArray);
				widgetDataObjectMap.put("options",oOption);
			}
			return writeJSON(widgetDataObjectMap);
		}catch (Exception e) {
			throw  new WidgetParsingException("Error while Parsing widget type : "+getName(),e);
		}
	}

	@Override
	public String getName() {
		return "CheckboxList";
	}
}
