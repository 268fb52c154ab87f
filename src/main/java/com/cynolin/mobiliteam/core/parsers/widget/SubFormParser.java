/*
 * Builds the widget data object for a sub-form field, emitted with type "DetailForm". Its values
 * live in instance fields, not locals. getWidgetDataObject fills them from the field's top level,
 * then from Settings and Settings.en, and copies them into a map for the inherited writeJSON.
 * Apart from id, controlname, priority and the two edit flags, the fields are not reset at the
 * start of a call. On a reused instance, a key missing from one field keeps the value an earlier
 * call stored. Only JSONException is wrapped as WidgetParsingException; other runtime exceptions
 * pass through unchanged.
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubFormParser extends WidgetDataObjectParser {
    String id = "", controlname = "", priority = "", label = "";
    String defaultvalue = "", description = "";
    boolean required = false;
    String restriction = "";
    String status = "";
    String type = "DetailForm";
    String hint = "";
    boolean isHidden = false;
    JSONObject styles = null;
    JSONObject styles_en = null;
    String keypad = "";
    String restriction_regex = "";
    String restriction_error = "";
    boolean canEdit = false;
    boolean isEditable = false;
    /**
     * valueProperty and formtype start null, so they are emitted as null until some Settings entry
     * assigns them.
     */
    private String valueProperty;
    private String formtype;
	/**
	 * Holds the text of subform_number_restriction, which is emitted under "limit".
	 */
	String limit = "";

    @Override
    public JSONObject getWidgetDataObject(JSONObject _field) throws WidgetParsingException {
        try {

			id = _field.has("id") ? _field.getString("id") : "";

			controlname = _field.has("Name") ? _field.getString("Name") : "";

			priority = _field.has("Sequence") ? _field.getString("Sequence") : "";

			// The top-level canEdit defaults to true when the key is absent.
			isEditable = _field.has("canEdit") ? _field.getBoolean("canEdit") : true;
			// A canEdit in the settings overrides it; without one the top-level value stands.
			canEdit = isEditable;

			if (_field.has("Settings")) {
				JSONObject settings = _field.getJSONObject("Settings");

				if (settings.has("en")) {
					JSONObject en = settings.getJSONObject("en");

					if (en.has("label"))
						label = en.getString("label");

					if(en.has("value"))
						defaultvalue = en.getString("value");

					if (en.has("description"))
						description = en.getString("description");

					if (en.has("styles"))
						styles_en = en.getJSONObject("styles");
				}

				if (settings.has("keypad"))
					keypad = settings.getString("keypad");

				if (settings.has("formtype"))
					formtype = settings.getString("formtype");

                if (settings.has("restriction_regex"))
                {
                    String jsonString = settings.getString("restriction_regex");
                    // The literal text "null" counts as no regex and leaves restriction_regex as
                    // it was.
                    if (!"null".equals(jsonString))
                        restriction_regex = jsonString;
                }

                if (settings.has("restriction_error"))
					restriction_error = settings.getString("restriction_error");

				if (settings.has("canEdit"))
					canEdit = settings.getBoolean("canEdit");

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

				// The limit is read as a string, so a numeric JSON value is kept as its text.
				if (settings.has("subform_number_restriction"))
					limit = settings.getString("subform_number_restriction");
			}

			if (_field.has("Status"))
				status = _field.getString("Status");

			Map<String, Object> widgetDataObjectMap = new HashMap<String, Object>();
			widgetDataObjectMap.put("type", type);
			widgetDataObjectMap.put("id", id);
			widgetDataObjectMap.put("defaultvalue", defaultvalue);
			widgetDataObjectMap.put("priority", priority);
			widgetDataObjectMap.put("hint", hint);
			widgetDataObjectMap.put("name", label);
			widgetDataObjectMap.put("controlname", controlname);
			widgetDataObjectMap.put("description", description);
			widgetDataObjectMap.put("required", required);
			widgetDataObjectMap.put("valueProperty", valueProperty);
			widgetDataObjectMap.put("restriction", restriction);
			widgetDataObjectMap.put("status", status);
			widgetDataObjectMap.put("styles", styles);
			widgetDataObjectMap.put("styles_en", styles_en);
			widgetDataObjectMap.put("keypad", keypad);
			widgetDataObjectMap.put("restriction_regex", restriction_regex);
			widgetDataObjectMap.put("restriction_error", restriction_error);
			widgetDataObjectMap.put("isHidden", isHidden);
			// HashMap.put replaces this entry on the next line, so the output's canEdit is
			// canEdit. For example, a top-level false with a Settings canEdit of true emits true.
			widgetDataObjectMap.put("canEdit", isEditable);
			widgetDataObjectMap.put("canEdit", canEdit);
			widgetDataObjectMap.put("formtype", formtype);
			widgetDataObjectMap.put("limit", limit);

			return writeJSON(widgetDataObjectMap);
		} catch (JSONException e) {
			if (AppConf.DEBUG)
				e.printStackTrace();

			throw new WidgetParsingException("Error while Parsing widget type : " + getName(), e);

		}
	}

	@Override
    public String getName() {
		// Same text as the type written into the output.
		return "DetailForm";
    }

}
