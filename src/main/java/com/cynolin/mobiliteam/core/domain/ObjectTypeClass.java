/*
 * Builds an object type from a JSON string, copying known keys into fields through the setters,
 * with each absent key falling back to "", 0 or false. PluginSettings arrives as a JSON string
 * that is kept raw and also parsed again to read formTypeId and canEdit. Any exception during
 * parsing is caught and logged only when AppConf.DEBUG is set. The constructor then still returns
 * normally: fields assigned before the failing step keep their parsed values, and the rest keep
 * their declared defaults.
 */
package com.cynolin.mobiliteam.core.domain;

import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

import org.json.JSONObject;

public class ObjectTypeClass {

    String ID = "";
    String name = "";
    String detail = "";
    String titleFormat = "";
    String descriptionFormat1 = "";
    String descriptionFormat2 = "";
    String pluginsettings = "";
    boolean canEdit = false;
    /**
     * No initializer, so it is 0 unless the PluginSettings branch sets it.
     */
    int formTypeId;
    int version = 0;
    boolean isDeleted = false;

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public int getFormTypeId() {
        return formTypeId;
    }

    public void setFormTypeId(int formTypeId) {
        this.formTypeId = formTypeId;
    }

    public String getPluginsettings() {
        return pluginsettings;
    }

    public void setPluginsettings(String pluginsettings) {
        this.pluginsettings = pluginsettings;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getID() {
        return ID;
    }

    public void setID(String iD) {
        ID = iD;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getTitleFormat() {
        return titleFormat;
    }

    public void setTitleFormat(String titleFormat) {
        this.titleFormat = titleFormat;
    }

    public String getDescriptionFormat1() {
        return descriptionFormat1;
    }

    public void setDescriptionFormat1(String descriptionFormat1) {
        this.descriptionFormat1 = descriptionFormat1;
    }

    public String getDescriptionFormat2() {
        return descriptionFormat2;
    }

    public void setDescriptionFormat2(String descriptionFormat2) {
        this.descriptionFormat2 = descriptionFormat2;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public ObjectTypeClass(String OT) {


        try {

            JSONObject jdata = new JSONObject(OT);


            // The ID is read as a JSON int and turned into a String by concatenation, so {"ID":
            // 42} stores "42"; a missing key stores "".
            setID(jdata.has("ID") ? "" + jdata.getInt("ID") : "");
            setName(jdata.has("Name") ? jdata.getString("Name") : "");
            setTitleFormat(jdata.has("TitleFormat") ? jdata.getString("TitleFormat") : "");
            setDescriptionFormat1(jdata.has("DescriptionFormat1") ? jdata.getString("DescriptionFormat1") : "");
            setDescriptionFormat2(jdata.has("DescriptionFormat2") ? jdata.getString("DescriptionFormat2") : "");
            // The Metadata key is what fills detail; no key named Detail is read.
            setDetail(jdata.has("Metadata") ? jdata.getString("Metadata") : "");
            setVersion(jdata.has("Version") ? jdata.getInt("Version") : 0);
            setDeleted(jdata.has("IsDeleted") ? jdata.getBoolean("IsDeleted") : false);
            // Example: PluginSettings "{\"formTypeId\":7,\"canEdit\":true}" stores that raw
            // string, formTypeId 7 and canEdit true. Without the key, formTypeId and canEdit are
            // not touched and keep 0 and false.
            if (jdata.has("PluginSettings")) {
                String pluginSettings = jdata.getString("PluginSettings");
                setPluginsettings(pluginSettings);
                // The raw string is stored before this parse, so if it is not valid JSON the
                // exception leaves pluginsettings set while formTypeId and canEdit keep their
                // defaults.
                JSONObject pluginSettingsJSON = new JSONObject(pluginSettings);
                if (pluginSettingsJSON.has("formTypeId")) {
                    int formTypeId = pluginSettingsJSON.getInt("formTypeId");
                    setFormTypeId(formTypeId);
                } else {
                    setFormTypeId(0);
                }
                if (pluginSettingsJSON.has("canEdit")) {
                    boolean canEdit = pluginSettingsJSON.getBoolean("canEdit");
                    setCanEdit(canEdit);
                } else {
                    setCanEdit(false);
                }


            } else {
                setPluginsettings("");
            }


        } catch (Exception e) {
            // Nothing is rethrown, so callers cannot tell a failed parse from one where keys were
            // absent except by checking the field values.
            if (AppConf.DEBUG) Log.d("OBJECTTYPE", "ObjectTypeClass/Constructor :Error" + e.toString());
        }
    }

}
