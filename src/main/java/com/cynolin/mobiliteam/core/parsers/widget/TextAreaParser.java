/*
 * Converts a text-area field definition into a widget data object of type "multilinestring".
 * getWidgetDataObject reads id, Name, Sequence and Status from the top level and the rest from
 * Settings and its "en" block, each only when present. All values are held in locals except
 * valueProperty. They are put into a map under the client key names and passed to the inherited
 * writeJSON, and any exception is rethrown as a WidgetParsingException carrying getName().
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TextAreaParser extends WidgetDataObjectParser {

    /**
     * This is the only value kept in a field. It is assigned only when Settings has valueProperty,
     * so the first call whose field lacks it emits null, and a later such call on the same
     * instance emits the value stored before.
     */
    private String valueProperty;

    @Override
    public JSONObject getWidgetDataObject(JSONObject _field) throws WidgetParsingException {

        // Defaults for absent keys; both styles objects start null.
        String id = "", controlname = "", priority = "", label = "";
		String defaultvalue = "", description = "";
		boolean required = false;
		String restriction = "";
		String restriction_regex = "";
		String restriction_error = "";
		String status = "";
		String type;
		String hint;
		String keypad = "";
		boolean isHidden = false;
		boolean readOnly = false;
		JSONObject styles = null;
		JSONObject styles_en = null;
		String maxLength = "";
        try {

			if (_field.has("id"))
				id = _field.getString("id");

			if (_field.has("Name"))
				controlname = _field.getString("Name");

			if (_field.has("Sequence"))
				priority = _field.getString("Sequence");

			if (_field.has("Settings")) {
				JSONObject settings = _field.getJSONObject("Settings");

				if (settings.has("en")) {
					JSONObject en = settings.getJSONObject("en");

					if (en.has("label"))
						label = en.getString("label");

					// A default value given as the text "null" becomes empty, so the widget starts
					// blank instead of showing that word.
					if (en.has("value")) {
						defaultvalue = en.getString("value");

						// Check default value if it is null or not
						if (defaultvalue == null || "null".equals(defaultvalue)) {
							defaultvalue = "";
						}
					}
					if (en.has("description"))
						description = en.getString("description");

					if (en.has("styles"))
						styles_en = en.getJSONObject("styles");
				}

				if (settings.has("required"))
					required = settings.getBoolean("required");

				if (settings.has("restriction"))
					restriction = settings.getString("restriction");

				if (settings.has("restriction_regex"))
                {
                    // The same "null"-text guard as for the default value keeps restriction_regex
                    // empty.
                    String jsonString = settings.getString("restriction_regex");
                    if (!"null".equals(jsonString))
                        restriction_regex = jsonString;
                }

				if (settings.has("restriction_error"))
					restriction_error = settings.getString("restriction_error");

				if (settings.has("keypad"))
					keypad = settings.getString("keypad");

				if (settings.has("styles"))
					styles = settings.getJSONObject("styles");

				if (settings.has("isHidden"))
					isHidden = settings.getBoolean("isHidden");

				if (settings.has("readOnly"))
					readOnly = settings.getBoolean("readOnly");

				// Only a maximum length is read for this widget; no min_length is looked up.
				if (settings.has("max_length"))
					maxLength = settings.getString("max_length");

				if (settings.has("valueProperty"))
					valueProperty = settings.getString("valueProperty");
			}

			if (_field.has("Status"))
				status = _field.getString("Status");

			// The output type is fixed for this parser, and hint is always empty.
			type = "multilinestring";
            hint = "";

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
			widgetDataObjectMap.put("restriction_regex", restriction_regex);
			widgetDataObjectMap.put("restriction_error", restriction_error);
			widgetDataObjectMap.put("status", status);
			widgetDataObjectMap.put("styles", styles);
			widgetDataObjectMap.put("styles_en", styles_en);
			widgetDataObjectMap.put("keypad", keypad);
			widgetDataObjectMap.put("isHidden", isHidden);
			widgetDataObjectMap.put("readOnly", readOnly);
			// max_length is emitted under "limit", not under its input name.
			widgetDataObjectMap.put("limit", maxLength);

			return writeJSON(widgetDataObjectMap);
        } catch (Exception e) {
            // Any exception, including one from writeJSON, is wrapped with this parser's name.
            throw new WidgetParsingException("Error while Parsing widget type : " + getName(), e);
        }

    }

    @Override
    public String getName() {
        return "TextArea";
    }

}
