/*
 * Turns a server form definition into the client's two-part form JSON. adapt delegates to
 * generateClientJson, which copies the form header fields into a formDetails object and converts
 * each entry of Metadata.MetadataFields through the inherited doConversion into a formData object
 * keyed by control name. It then adds a meta entry holding the form name, print layout, rules,
 * data rules and plugin flags. The result is a map with the keys formDetails and formData; which
 * keys are present depends on how far parsing got before a JSON error.
 */
package com.cynolin.mobiliteam.core.parsers;

import android.util.Log;

import com.cynolin.mobiliteam.core.exception.MTException;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonAdapter extends DataAdaptor {
    private static final String TAG = "JsonAdapter";

    /**
     * Returns null without reading the metadata; conversion through this class goes through adapt.
     */
    @Override
    public JSONObject getJsonData(JSONObject _metaData) {
        return null;
    }
    
    /**
     * Returns null only when generateClientJson throws an unchecked exception; JSON errors are
     * handled inside it and give a partial map instead.
     */
    public Map<String, JSONObject> adapt(JSONObject serverJson) {
        Map<String, JSONObject> clientJsonMap = null;
        
        try {
            clientJsonMap = generateClientJson(serverJson);
            if(AppConf.DEBUG){
                Log.i("FORM", clientJsonMap.toString());
            }
        }catch(Exception e) {
            if(AppConf.DEBUG) Log.e(TAG, "Error Generate JSON MAP", e);
        }
        return clientJsonMap;
    }
    
    /**
     * Result by outcome: a missing ID, TitleFormat, DescriptionFormat, DescriptionFormat2, Version
     * or Name, or a non-numeric ID or Version, gives an empty map; a missing Metadata, an unusable
     * MetadataFields or a non-object array element gives formDetails only; otherwise both keys.
     * Example: {ID:5, TitleFormat:"t", DescriptionFormat:"d", DescriptionFormat2:"d2", Version:1,
     * Name:"Audit", Metadata:{MetadataFields:[...]}} yields formDetails {ID:5, ...,
     * EnablePrint:false} and formData {<controlname>:{...}, meta:{type:"meta", name:"Audit"}}.
     */
    private Map<String, JSONObject> generateClientJson(JSONObject jsonObject) {
        Map<String, JSONObject> clientJsonObjectMap = new HashMap<String, JSONObject>();
        try {
            if(AppConf.DEBUG){
                Log.i("FORM", jsonObject.toString());
            }
            int     ID = jsonObject.getInt("ID");
            String  TitleFormat = jsonObject.getString("TitleFormat");
            String  DescriptionFormat = jsonObject.getString("DescriptionFormat");
            String  DescriptionFormat2 = jsonObject.getString("DescriptionFormat2");
            int     Version = jsonObject.getInt("Version");
           
            String  Name = jsonObject.getString("Name");
            // EnablePrint is optional and defaults to false, while the six fields above are
            // required.
            boolean enablePrint=false;
            if(jsonObject.has("EnablePrint")) {
                enablePrint = jsonObject.getBoolean("EnablePrint");
            }
            
           
            Map<String, Object> formDetailsObjectMap = new HashMap<String, Object>();
            formDetailsObjectMap.put("ID", ID);
            formDetailsObjectMap.put("TitleFormat", TitleFormat);
            formDetailsObjectMap.put("DescriptionFormat",DescriptionFormat);
            formDetailsObjectMap.put("DescriptionFormat2",DescriptionFormat2);
            formDetailsObjectMap.put("Version", Version);
            formDetailsObjectMap.put("Name", Name);
            formDetailsObjectMap.put("EnablePrint", enablePrint);
            
            if(AppConf.DEBUG){
            	Log.i("UploadImg", "JsonAdapter/adapt-generateClientJson/Name:" +Name);
            }
            
            JSONObject formDetails = writeJSON(formDetailsObjectMap);
            
            if(AppConf.DEBUG){
            	Log.i("UploadImg", "JsonAdapter/adapt-generateClientJson/formDetails :" +formDetails );
            }
            
            clientJsonObjectMap.put("formDetails", formDetails);
            
            // Read after formDetails is stored, so a missing Metadata still leaves formDetails in
            // the result.
            JSONObject metadata = jsonObject.getJSONObject("Metadata");
            
            
            JSONObject formData = new JSONObject();
            JSONObject meta = new JSONObject();
            meta.put("type", "meta");
            meta.put("name", Name);
            
            // When PrintLayout is absent this stays null, and put with a null value removes the
            // key, so meta then has no PrintLayout entry; a PrintLayout that is not an object
            // jumps to the outer catch.
            JSONObject printLayoutObject =null;
            if(jsonObject.has("PrintLayout")) {
                printLayoutObject = jsonObject.getJSONObject("PrintLayout");
            }
            meta.put("PrintLayout",printLayoutObject);
             
            // Rules is optional: a missing or non-array value throws inside this try and is only
            // logged, leaving meta without rules.
            try{

                JSONArray rules = jsonObject.getJSONArray("Rules");
                if(rules!= null)
                    meta.put("rules", rules);


            }catch(Exception e){
                if(AppConf.DEBUG) Log.e(TAG, e.getMessage());
            }
             
             if(jsonObject.has("DataRules")){
                 Object dataruleobj = jsonObject.get("DataRules");
                 // Only the array form of DataRules is copied into meta
                 if(dataruleobj instanceof JSONArray) {
                     JSONArray datarulearray = (JSONArray)dataruleobj;
                     meta.put("DataRules", datarulearray);
                 }
             }
             
            try{
                
                // isSubForm is required once PluginSettings exists; if it is missing, the catch
                // also skips objectTypeId, even when objectTypeId is present.
                JSONObject  pluginSettings = jsonObject.getJSONObject("PluginSettings");
                if(pluginSettings!= null){
                    boolean isSubForm = pluginSettings.getBoolean("isSubForm");
                    meta.put("isSubForm", isSubForm);
                    if(pluginSettings.has("objectTypeId")) {
                        int objectTypeId = pluginSettings.getInt("objectTypeId");
                        meta.put("objectTypeId", objectTypeId);
                    }
                }
            }catch(Exception e){
                if(AppConf.DEBUG) Log.e(TAG, e.getMessage());
            }

             try{
                // A missing MetadataFields throws JSONException, which the MTException catch below
                // does not handle, so it ends at the outer catch and formData is never added.
                Object ofield = metadata.get("MetadataFields");
                 if(AppConf.DEBUG){
                     Log.d("MetaDataFields", ofield.toString());
                 }
                 if(ofield instanceof JSONArray) {
                     JSONArray fields   = metadata.getJSONArray("MetadataFields");

                     // MTExceptions from single fields are logged and skipped so one bad widget
                     // does not drop the rest; a JSONException from a non-object element still
                     // aborts the whole formData.
                     for(int i=0; i< fields.length();i++){
                         JSONObject _field = fields.getJSONObject(i);
                         try{
                             if(AppConf.DEBUG){
                                 Log.i("FORM", "MetadataFields"+_field.toString());
                             }
                             doConversion(_field, formData);
                         
                         }catch(MTException e) {
                             if(AppConf.DEBUG){
                                 Log.e("MTException ", e.getMessage());
                             }
                             continue;
                         }

                     }
                 } else {
                     if (AppConf.DEBUG) {
                         Log.d(TAG, "JSONObject occured while JSON conversion : ");
                     }

                     // The object form holds a single field; an MTException here is caught below,
                     // so meta is still added but formData has no widget.
                     JSONObject field = metadata.getJSONObject("MetadataFields");
                     if (AppConf.DEBUG) {
                         Log.i("UploadImg", "JsonAdapter/adapt-generateClientJson/Field :" + field.toString());
                     }
                     doConversion(field, formData);
                 }
                     
                     
             } catch (MTException e) {
                if(AppConf.DEBUG) Log.e(TAG, "Error occured while JSON conversion : " + e.getMessage());
            }
            
            // Added after the widgets, so a widget whose controlname is "meta" is replaced by this
            // entry.
            formData.put("meta", meta);
            clientJsonObjectMap.put("formData", formData);
            if(AppConf.DEBUG) Log.i(TAG, "formData : "+formData.toString());
            
            
        } catch (JSONException e) {
            if(AppConf.DEBUG) Log.e(TAG, "Error occured while JSON conversion : ", e);
        }
        return clientJsonObjectMap;
    }

}
