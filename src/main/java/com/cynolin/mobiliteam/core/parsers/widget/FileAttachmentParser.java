/*
 * Builds the widget description for a file-attachment field from its JSON definition. Parsed
 * values are stored in instance fields, then collected into a map for the inherited writeJSON. To
 * the shared keys it adds a compression setting and a file-count limit, both passed through as
 * text. The emitted type is "Image", while getName reports "Attachment", so the output type and
 * error messages use different names.
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import android.util.Log;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileAttachmentParser extends WidgetDataObjectParser
{
    /**
     * Instance fields start at these defaults; each is replaced only when the matching input key
     * is present.
     */
    String id = "";
    String controlname = "";
    String priority = "";
    String label = "";
    String defaultvalue = "";
    String description = "";
    boolean required = false;
    String restriction = "";
    String status = "";
    String type = "Image";
    String hint = "";
    String compression = "";
    boolean isHidden = false;
    /**
     * Filled from Settings.file_number_restriction and emitted under "limit". It is kept as text,
     * so no numeric check happens here.
     */
    String limit="";


    JSONObject styles = null;
    JSONObject styles_en = null;


    @Override
    public JSONObject getWidgetDataObject(JSONObject _field) throws WidgetParsingException {


        try
        {
            // Reads upper-case "ID", as CodeReaderParser does, not the lower-case "id" used by
            // DateTimeParser.
            if(_field.has("ID"))
                id = _field.getString("ID");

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
                    if(en.has("value"))
                        defaultvalue = en.getString("value");
                    if(en.has("description"))
                        description = en.getString("description");
                }

                // A present required or isHidden value that is not a boolean makes getBoolean
                // throw, ending in WidgetParsingException.
                if(settings.has("required"))
                    required = settings.getBoolean("required");
                if(settings.has("restriction"))
                    restriction = settings.getString("restriction");

                if(settings.has("styles"))
                    styles = settings.getJSONObject("styles");

                if(settings.has("isHidden"))
                    isHidden = settings.getBoolean("isHidden");

                // Compression is copied as text, with no check of its value; it stays empty when
                // absent.
                if(settings.has("compression"))
                    compression = settings.getString("compression");

                if(settings.has("file_number_restriction"))
                    limit = settings.getString("file_number_restriction");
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
            widgetDataObjectMap.put("name",label);
            widgetDataObjectMap.put("controlname",controlname);
            widgetDataObjectMap.put("description",description);
            widgetDataObjectMap.put("required",required);
            widgetDataObjectMap.put("restriction",restriction);
            widgetDataObjectMap.put("status",status);
            widgetDataObjectMap.put("styles",styles);
            widgetDataObjectMap.put("styles_en",styles_en);
            widgetDataObjectMap.put("isHidden",isHidden);
            widgetDataObjectMap.put("compression", compression);
            widgetDataObjectMap.put("limit", limit);

            // Conversion of the map into the returned JSONObject is left to the inherited
            // writeJSON.
            JSONObject widgetData = writeJSON(widgetDataObjectMap);

            return widgetData;

        } catch (Exception e)
        {
            // Logged on every failure, unlike CodeReaderParser, which logs only when AppConf.DEBUG
            // is set; the cause is kept on the rethrown exception.
            Log.e("ButtonParser", "" + e.toString());
            throw new WidgetParsingException("Error while Parsing widget type : " + getName(),e);
        }

    }

    @Override
    public String getName() {
        return "Attachment";
    }

}
