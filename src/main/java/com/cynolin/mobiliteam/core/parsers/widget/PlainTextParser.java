/*
 * Builds the widget description for a static text element. The displayed text comes from
 * Settings.en.text and is emitted under "name", alongside style objects, a classes array,
 * valueProperty and the hidden flag. Keys such as required, restriction or description are not
 * read, and defaultvalue is always empty. The map goes through the inherited writeJSON, and any
 * JSON type mismatch becomes WidgetParsingException.
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlainTextParser extends WidgetDataObjectParser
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
        String status = "";
        boolean isHidden = false;
        JSONObject styles = null;
        JSONObject styles_en = null;
        JSONArray classes = null;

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
                    // Display content is read from "text" rather than "label", then emitted under
                    // "name".
                    if(en.has("text"))
                        label = en.getString("text");

                    if(en.has("styles"))
                        styles_en = en.getJSONObject("styles");

                    // Kept as the input JSONArray and placed in the map as is; it stays null when
                    // absent.
                    if(en.has("classes"))
                        classes = en.getJSONArray("classes");
                }

                if(settings.has("styles"))
                    styles = settings.getJSONObject("styles");

                if(settings.has("valueProperty"))
                    valueProperty = settings.getString("valueProperty");

                if(settings.has("isHidden"))
                    isHidden = settings.getBoolean("isHidden");

            }

            if(_field.has("Status"))
                status = _field.getString("Status");

            // The type is fixed to "plaintext", while getName returns "PlainText" for error
            // messages.
            String type = "plaintext";
            String hint = "";
            Map<String, Object> widgetDataObjectMap = new HashMap<>();
            widgetDataObjectMap.put("type",type);
            widgetDataObjectMap.put("id",id);
            // Always the empty string; no input key feeds defaultvalue for this widget.
            widgetDataObjectMap.put("defaultvalue","");
            widgetDataObjectMap.put("priority",priority);
            widgetDataObjectMap.put("hint",hint);
            widgetDataObjectMap.put("name",label);
            widgetDataObjectMap.put("controlname",controlname);
            widgetDataObjectMap.put("status",status);
            widgetDataObjectMap.put("valueProperty",valueProperty);
            widgetDataObjectMap.put("styles",styles);
            widgetDataObjectMap.put("styles_en",styles_en);
            widgetDataObjectMap.put("classes",classes);
            widgetDataObjectMap.put("isHidden",isHidden);


            JSONObject widgetData = writeJSON(widgetDataObjectMap);

            return widgetData;

        } catch (Exception e)
        {
            // Wraps any failure with the widget name; nothing is logged here.
            throw new WidgetParsingException("Error while Parsing widget type : " + getName(),e);
        }

    }

    @Override
    public String getName() {
        return "PlainText";
    }

}
