/*
 * Builds the widget description for a radio-button group. Guarded lookups copy keys from the top
 * level, Settings and Settings.en into per-call locals, and the assembled map goes through the
 * inherited writeJSON. The option list comes from the comma-separated Settings.en options text and
 * is emitted wrapped as {"options": [...]}. Orientation is passed through as text, and a JSON type
 * mismatch on any present key is rethrown as WidgetParsingException.
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioButtonParser extends WidgetDataObjectParser {

    private static final String TAG = "RadioButtonParser";
    /**
     * Instance field, assigned only when Settings carries valueProperty.
     */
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
        // Constant emitted under "type", distinct from the "RadioButton" name that getName puts in
        // error messages.
        String type = "radio";
        boolean isHidden = false;
        JSONObject styles = null;
        JSONObject styles_en = null;
        String[] options = null;
        String orientation= "";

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
                    JSONObject en = settings.getJSONObject("en");
                    if (en.has("label")) {
                        label = en.getString("label");
                    }

                    // defaultvalue first takes the whole options text and is replaced only if
                    // "value" is present. With options "A,B" and no value, the emitted
                    // defaultvalue is therefore "A,B".
                    if (en.has("options")) {
                        defaultvalue = en.getString("options");
                        if (defaultvalue != null) {
                            options = defaultvalue.split(",");
                        }
                    }

                    // This must run after the options block so that an explicit value overrides
                    // the options text.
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

                // Orientation is copied as text with no check of allowed values; it stays empty
                // when absent.
                if (settings.has("orientation")) {
                    orientation = settings.getString("orientation");
                }

            }

            if(_field.has("Status")){
                status = _field.getString("Status");
            }

            String hint = "";
            Map<String, Object> widgetDataObjectMap = new HashMap<>();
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
            widgetDataObjectMap.put("isHidden", isHidden);
            widgetDataObjectMap.put("orientation", orientation);

            // Splitting is plain, so "a,,b" gives ["a","","b"]. The list is wrapped one level deep
            // under the output key "options", and the key is omitted when Settings.en has no
            // options.
            if(options != null) {
                JSONArray jsonArray = new JSONArray();
                for(String option : options) {
                    jsonArray.put(option);
                }

                JSONObject oOption = new JSONObject();
                oOption.put("options", jsonArray);
                widgetDataObjectMap.put("options", oOption);
            }

            JSONObject widgetData = writeJSON(widgetDataObjectMap);

            return widgetData;


        } catch (Exception e) {
            // Wraps any failure with the widget name, keeping the original as the cause; nothing
            // is logged here.
            throw new WidgetParsingException("Error while Parsing widget type : " + getName(), e);
        }

    }

    @Override
    public String getName() {
        return "RadioButton";
    }
}
