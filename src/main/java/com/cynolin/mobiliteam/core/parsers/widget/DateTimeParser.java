/*
 * Builds the widget description for a date/time field from its JSON definition. Per-call locals
 * start at defaults, and guarded has() lookups overwrite them from the top level, Settings and
 * Settings.en. The result is gathered into a map that the inherited writeJSON turns into the
 * returned object. Besides the shared keys it carries mindate, maxdate, mode (default "date") and
 * two validation strings, and it also splits the localised value text on commas into an options
 * list. Any JSON type mismatch is rethrown as WidgetParsingException.
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DateTimeParser extends WidgetDataObjectParser
{
    /**
     * Unlike the other parsed values, this is an instance field; it is assigned only when Settings
     * carries valueProperty.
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
        String type = "DateTime";
        String mindate = "";
        String maxdate = "";
        // Mode emitted when Settings has no "mode" key; any other text given there is passed
        // through unchecked.
        String mode =  "date";
        boolean isHidden = false;
        JSONObject styles = null;
        JSONObject styles_en = null;
        // Stays null unless Settings.en has "value"; while null, the "options" key is left out of
        // the output entirely.
        String[] options = null;

        try
        {
            // Both stay null when their Settings keys are absent, so the output then maps the two
            // validation keys to null.
            String validationExpression = null;
            String validationMessage = null;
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
                    // The default value text doubles as the source of options, with no trimming.
                    // For example, "a,b,,c" splits into four entries including an empty one,
                    // "a,b," gives two because split drops trailing empty parts, and an empty
                    // value gives one empty option.
                    if(en.has("value")){
                        defaultvalue = en.getString("value");
                        if(defaultvalue != null)
                            options = defaultvalue.split(",");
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

                if(settings.has("styles"))
                    styles = settings.getJSONObject("styles");

                if(settings.has("isHidden"))
                    isHidden = settings.getBoolean("isHidden");

                if(settings.has("mindate"))
                    mindate = settings.getString("mindate");

                if(settings.has("maxdate"))
                    maxdate = settings.getString("maxdate");

                // Mode is read from Settings, not Settings.en, and it replaces the "date" default
                // only when the key is present.
                if(settings.has("mode"))
                    mode = settings.getString("mode");

                if(settings.has("validation_expression"))
                    validationExpression = settings.getString("validation_expression");

                if(settings.has("validation_message"))
                    validationMessage = settings.getString("validation_message");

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
            widgetDataObjectMap.put("mindate",mindate);
            widgetDataObjectMap.put("maxdate",maxdate);
            widgetDataObjectMap.put("mode",mode);
            // Settings keys use underscores, but they are emitted under "Validation Expression"
            // and "Validation Message" with spaces.
            widgetDataObjectMap.put("Validation Expression", validationExpression);
            widgetDataObjectMap.put("Validation Message", validationMessage);

            // Options are wrapped one level deep: value "x,y" yields output key "options" mapped
            // to {"options":["x","y"]}, so readers must unwrap the inner object.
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
            // Any failure, including a wrong JSON type for a present key, is wrapped with the
            // widget name as context; nothing is logged here.
            throw new WidgetParsingException("Error while Parsing widget type : " + getName(),e);
        }

    }

    /**
     * Widget name used in the message of the WidgetParsingException thrown above.
     */
    @Override
    public String getName() {
        return "DateTime";
    }

}
