/*
 * Builds the widget description for a drop-down field. Guarded lookups copy top-level, Settings
 * and Settings.en keys into per-call locals, which go into a map that the inherited writeJSON
 * converts into the returned object. The default value may arrive as embedded JSON, so getValue
 * unwraps its "Value" member. The comma-separated Settings.en options text becomes a nested
 * options array. Autocomplete and forced-selection flags are passed through as booleans, and
 * failures become WidgetParsingException.
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropDownParser extends WidgetDataObjectParser
{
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
        // The emitted type is "string", not the "DropDown" returned by getName, which only appears
        // in error messages.
        String type = "string";
        boolean isHidden = false;
        JSONObject styles = null;
        JSONObject styles_en = null;
        String[] options = null;
        // Read from "isAutocomplete" with a lower-case c, and emitted under that same spelling.
        boolean isAutoComplete = false;
        boolean isForceSelection = false;

        try
        {
            if(_field.has("id"))
                id = _field.getString("id");

            if(_field.has("Name"))
                controlname = _field.getString("Name");

            if(_field.has("Sequence"))
                priority = _field.getString("Sequence");

            if(_field.has("Settings"))
            {

                JSONObject settings = _field.getJSONObject("Settings");
                if(settings.has("en"))
                {
                    JSONObject en = settings.getJSONObject("en");
                    if(en.has("label"))
                        label = en.getString("label");

                    // The raw value passes through getValue, so '{"Value":"B"}' becomes "B" while
                    // plain "B" is kept unchanged.
                    if(en.has("value"))
                        defaultvalue = getValue(en.getString("value"));
                    // Options come from their own "options" key rather than from value, as they do
                    // in DateTimeParser. "Red, Green" splits into "Red" and " Green", keeping the
                    // leading space.
                    if(en.has("options")){
                        String soption = en.getString("options");
                        if( soption != null)
                            options = soption.split(",");
                    }

                    if(en.has("description"))
                        description = en.getString("description");
                    if(en.has("styles"))
                        styles_en = en.getJSONObject("styles");

                }

                if(settings.has("required"))
                    required = settings.getBoolean("required");

                if(settings.has("valueProperty"))
                    valueProperty = settings.getString("valueProperty");

                if(settings.has("restriction"))
                    restriction = settings.getString("restriction");

                if(settings.has("restriction_regex")){
                    settings.getString("restriction_regex");
                }

                if(settings.has("isAutocomplete"))
                    isAutoComplete = settings.getBoolean("isAutocomplete");

                // Read from force_selection and emitted under the same key; a non-boolean value
                // makes getBoolean throw.
                if(settings.has("force_selection"))
                    isForceSelection = settings.getBoolean("force_selection");

                if(settings.has("styles"))
                    styles = settings.getJSONObject("styles");

                if(settings.has("isHidden"))
                    isHidden = settings.getBoolean("isHidden");
            }

            if(_field.has("Status"))
                status = _field.getString("Status");

            String hint = "";
            Map<String, Object> widgetDataObjectMap = new HashMap<>();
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
            widgetDataObjectMap.put("isAutocomplete",isAutoComplete);
            widgetDataObjectMap.put("force_selection",isForceSelection);

            // Options are emitted wrapped one level deep, as {"options":[...]} under the output
            // key "options"; with no options key in Settings.en, the output has no "options" at
            // all.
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

        } catch (Exception e)
        {
            // Wraps any failure, including a wrong JSON type for a present key, with the widget
            // name; the original is kept as the cause.
            throw new WidgetParsingException("Error while Parsing widget type : " + getName(),e);
        }

    }

    /**
     * Returns the "Value" member when the text parses as a JSON object that has one. For non-JSON
     * text, or an object without "Value", the JSONException is caught and the argument comes back
     * unchanged, because value is reassigned only after getString succeeds.
     */
    private String getValue(String value) {
        try {
            JSONObject oValue = new JSONObject(value);
            value = oValue.getString("Value");
        } catch (JSONException e) {
            // The stack trace is printed only when AppConf.DEBUG is set; the unchanged-value
            // fallback applies either way.
            if (AppConf.DEBUG) {
                e.printStackTrace();
            }
        }
        return value;
    }

    @Override
    public String getName() {
        return "DropDown";
    }

}
