/*
 * Base for adaptors that turn server form metadata into client JSON. Constructing any subclass
 * creates one new instance of each of fifteen widget parsers and registers them with the shared
 * ComponentParserFactory singleton, so the factory is filled before doConversion looks parsers up.
 * doConversion takes one field object, finds the parser for its Type, and stores the parser's
 * widget object in a caller-owned formData object under the widget's controlname. writeJSON copies
 * a plain map into a JSONObject for subclasses that build fixed-key records.
 */
package com.cynolin.mobiliteam.core.parsers;

import android.util.Log;

import com.cynolin.mobiliteam.core.exception.ConversionException;
import com.cynolin.mobiliteam.core.exception.MTException;
import com.cynolin.mobiliteam.core.exception.WidgetParserNotFound;
import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.exception.WidgetTypeNotFound;
import com.cynolin.mobiliteam.core.parsers.factory.ComponentParserFactory;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;
import com.cynolin.mobiliteam.core.parsers.widget.AutoCompleteTextViewParser;
import com.cynolin.mobiliteam.core.parsers.widget.ButtonParser;
import com.cynolin.mobiliteam.core.parsers.widget.CheckBoxListParser;
import com.cynolin.mobiliteam.core.parsers.widget.CheckboxParser;
import com.cynolin.mobiliteam.core.parsers.widget.CodeReaderParser;
import com.cynolin.mobiliteam.core.parsers.widget.DateTimeParser;
import com.cynolin.mobiliteam.core.parsers.widget.DropDownParser;
import com.cynolin.mobiliteam.core.parsers.widget.FileAttachmentParser;
import com.cynolin.mobiliteam.core.parsers.widget.PlainTextParser;
import com.cynolin.mobiliteam.core.parsers.widget.RadioButtonParser;
import com.cynolin.mobiliteam.core.parsers.widget.SingleLineTextParser;
import com.cynolin.mobiliteam.core.parsers.widget.SubFormParser;
import com.cynolin.mobiliteam.core.parsers.widget.TextAreaParser;
import com.cynolin.mobiliteam.core.parsers.widget.VideoControlParser;
import com.cynolin.mobiliteam.core.parsers.widget.VoiceControlParser;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataAdaptor {

    /**
     * Runs for every subclass instance, so each new adaptor registers fresh parser objects again;
     * the factory alone decides whether a repeated registration replaces, duplicates or ignores an
     * earlier one.
     */
    public DataAdaptor() {
        WidgetDataObjectParser singleLineTextParser = new SingleLineTextParser();
        WidgetDataObjectParser plainTextParser = new PlainTextParser();
        WidgetDataObjectParser textAreaParser = new TextAreaParser();
        WidgetDataObjectParser checkBoxParser = new CheckboxParser();
        WidgetDataObjectParser radioButtonParser = new RadioButtonParser();
        WidgetDataObjectParser dropDownParser = new DropDownParser();
        WidgetDataObjectParser dateTimeParser = new DateTimeParser();
        WidgetDataObjectParser uploadComponent = new ButtonParser();
        WidgetDataObjectParser autocomplete = new AutoCompleteTextViewParser();
        WidgetDataObjectParser voicecontrol = new VoiceControlParser();
        WidgetDataObjectParser codereader = new CodeReaderParser();
        WidgetDataObjectParser subformcontrol = new SubFormParser();
        WidgetDataObjectParser checkboxlistcontrol = new CheckBoxListParser();
	WidgetDataObjectParser videoControl = new VideoControlParser();
	WidgetDataObjectParser fileAttachmentParser = new FileAttachmentParser();


        // doConversion gets parsers only through this factory, so a new widget parser must be
        // registered with it, here or elsewhere before conversion, to be found.
        ComponentParserFactory.getInstance().addComponentParser(checkBoxParser);
        ComponentParserFactory.getInstance().addComponentParser(textAreaParser);
        ComponentParserFactory.getInstance().addComponentParser(plainTextParser);
        ComponentParserFactory.getInstance().addComponentParser(singleLineTextParser);
        ComponentParserFactory.getInstance().addComponentParser(radioButtonParser);
        ComponentParserFactory.getInstance().addComponentParser(dropDownParser);
        ComponentParserFactory.getInstance().addComponentParser(dateTimeParser);
        ComponentParserFactory.getInstance().addComponentParser(uploadComponent);
        ComponentParserFactory.getInstance().addComponentParser(autocomplete);
        ComponentParserFactory.getInstance().addComponentParser(voicecontrol);
        ComponentParserFactory.getInstance().addComponentParser(codereader);
        ComponentParserFactory.getInstance().addComponentParser(subformcontrol);
        ComponentParserFactory.getInstance().addComponentParser(checkboxlistcontrol);
	ComponentParserFactory.getInstance().addComponentParser(videoControl);
	ComponentParserFactory.getInstance().addComponentParser(fileAttachmentParser);
    }
    
    /**
     * Subclass hook that takes form metadata and returns client JSON; JsonAdapter's version
     * returns null and offers adapt instead.
     */
    public abstract JSONObject getJsonData(JSONObject _metaData);
    
    /**
     * Converts one metadata field and adds it to formData, changing the caller's object. For
     * example, a field {"Type":"T",...} whose parser yields {"controlname":"age",...} ends up as
     * formData["age"]. WidgetTypeNotFound, WidgetParserNotFound, WidgetParsingException and any
     * other MTException from the parser reach the caller unchanged; only JSON errors are wrapped
     * as ConversionException.
     */
    protected void doConversion(JSONObject _field, JSONObject formData) throws MTException {
        try {
            // Checked with has first, so a missing Type raises a WidgetTypeNotFound naming the
            // whole field instead of a JSONException that would be wrapped.
            if(!_field.has("Type")) {
                throw new WidgetTypeNotFound("Type not found for widget : "+_field.toString());
            }
            String type = _field.getString("Type");
            if(AppConf.DEBUG) Log.i("FORMV", "DataAdaptor/doConversion/type"+type);
            if(AppConf.DEBUG){
                Log.i("DoConversion", "type:" + type);
            }
            WidgetDataObjectParser parser = ComponentParserFactory.getInstance().getWidgetDataObjectParser(type);
            JSONObject widgetObject = parser.getWidgetDataObject(_field);
            if(AppConf.DEBUG){
                Log.d("DoConversion", _field.toString());
            }
            // getString throws JSONException if the parser's object lacks controlname; that
            // surfaces as ConversionException and leaves formData untouched.
            String controlName = widgetObject.getString("controlname");
            if(AppConf.DEBUG) Log.i("DoConversion", "DataAdaptor/doConversion/controlName:"+controlName);
            // JSONObject.put replaces an existing mapping, so when two fields share a controlname
            // only the later one is kept.
            formData.put(controlName, widgetObject);
        
        }catch(WidgetParserNotFound e) {
            throw e;
        }catch (WidgetParsingException e) {
            throw e;
        }
        catch (JSONException e) {
            if(AppConf.DEBUG){
                Log.e("", e.getMessage());
            }
            throw new ConversionException("Conversion Exception", e);
        }       
    }
    
    /**
     * Copies each map entry into a new JSONObject in the map's iteration order. If put throws, for
     * example on a NaN or infinite Double, entries after the failing key are skipped and the
     * partly filled object is still returned. A null value leaves its key out, and a null map
     * gives an empty object; the result is never null.
     */
    protected JSONObject writeJSON(Map<String,Object> objectMap) {
        JSONObject jsonObject = new JSONObject();
        try {
            Set<String> keySet = objectMap.keySet();
            for(String key : keySet) {
                jsonObject.put(key, objectMap.get(key));
            } 
            
        } catch (JSONException e) {
            if(AppConf.DEBUG) e.printStackTrace();
        }catch(Exception ex) {
            if(AppConf.DEBUG) ex.printStackTrace();
        }
        return jsonObject;
    }
}
