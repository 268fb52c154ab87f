/*
 * Turns one form-field JSON object into the flat widget description for a code-reader widget. It
 * first copies the top-level keys ID, Name, Sequence and Status, plus keys under Settings and
 * Settings.en, into instance fields. It then gathers those fields into a map under output names
 * and hands the map to the inherited writeJSON. Every lookup is guarded by has(), so an absent key
 * keeps the field's starting value. A present key of the wrong JSON type throws, and the error is
 * rethrown as WidgetParsingException naming getName().
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import android.util.Log;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CodeReaderParser extends WidgetDataObjectParser
{
    /**
     * Parsed values are held as instance fields that getWidgetDataObject fills. Each starts at the
     * default written here and is replaced only when the matching key is present in the input.
     */
    String id = "";
    String controlname = "";
    String priority = "";
    String label = "";
    String defaultvalue = "";
    String description = "";
    boolean required = false;
    private String valueProperty;
    String restriction = "";
    String status = "";
    /**
     * Constant emitted under the output key "type"; no input key changes it.
     */
    String type = "CodeReader";
    String hint = "";

    boolean isHidden = false;
    JSONObject styles = null;
    JSONObject styles_en = null;
    private String restriction_regex;

    @Override
    public JSONObject getWidgetDataObject(JSONObject _field) throws WidgetParsingException {


        try
        {
            // Reads the upper-case "ID" key, whereas DateTimeParser, DropDownParser,
            // PlainTextParser and RadioButtonParser read lower-case "id".
            if(_field.has("ID"))
                id = _field.getString("ID");

            if(_field.has("Name"))
                controlname = _field.getString("Name");

            if(_field.has("Sequence"))
                priority = _field.getString("Sequence");

            if(_field.has("Settings"))
            {

                JSONObject settings = _field.getJSONObject("Settings");
                // Localised texts live under Settings.en, and only that block is read; label,
                // value and description come from there, not from Settings itself.
                if(settings.has("en"))
                {
                    JSONObject en = settings.getJSONObject("en");
                    if(en.has("label"))
                        label = en.getString("label");
                    if(en.has("value"))
                        defaultvalue = en.getString("value");
                    if(en.has("description"))
                        description = en.getString("description");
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

                // restriction_regex stays null when the key is absent or holds JSON null, so the
                // output then maps restriction_regex to null.
                if(settings.has("restriction_regex")){

                    String regex = settings.getString("restriction_regex");
                    // a JSON null comes back as the text "null"
                    if (!"null".equals(regex)){
                        restriction_regex = regex;
                    }
                }
            }

            if(_field.has("Status"))
                status = _field.getString("Status");

            // The hint is set to an empty string on every call; no input key feeds it.
            hint = "";
            Map<String, Object> widgetDataObjectMap = new HashMap<>();
            widgetDataObjectMap.put("type",type);
            widgetDataObjectMap.put("id",id);
            widgetDataObjectMap.put("defaultvalue",defaultvalue);
            widgetDataObjectMap.put("priority",priority);
            widgetDataObjectMap.put("hint",hint);
            // The Settings.en label goes out under "name", while the top-level Name key goes out
            // as "controlname".
            widgetDataObjectMap.put("name",label);
            widgetDataObjectMap.put("restriction_regex",restriction_regex);
            widgetDataObjectMap.put("controlname",controlname);
            widgetDataObjectMap.put("description",description);
            widgetDataObjectMap.put("required",required);
            widgetDataObjectMap.put("valueProperty",valueProperty);
            widgetDataObjectMap.put("restriction",restriction);
            widgetDataObjectMap.put("status",status);
            widgetDataObjectMap.put("styles",styles);
            widgetDataObjectMap.put("styles_en",styles_en);
            widgetDataObjectMap.put("isHidden",isHidden);



            // Conversion of the map into the returned JSONObject is left to the inherited
            // writeJSON.
            JSONObject widgetData = writeJSON(widgetDataObjectMap);

            return widgetData;

        } catch (Exception e)
        {
            // Logging happens only when AppConf.DEBUG is set; the exception is rethrown either
            // way, with the original kept as its cause.
            if (AppConf.DEBUG) {
                Log.e("VoiceControlParser", "" + e.toString());
            }
            throw new WidgetParsingException("Error while Parsing widget type : " + getName(),e);
        }

    }

    /**
     * Widget name used in the message of the WidgetParsingException thrown above.
     */
    @Override
    public String getName() {
        return "CodeReader";
    }

}
