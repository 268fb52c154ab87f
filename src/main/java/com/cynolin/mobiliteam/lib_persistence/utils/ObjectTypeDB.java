/*
 * Holds one object type's record as plain mutable values: an identifier, name, detail, a title
 * format, two description formats, version, deletion and edit flags, plugin settings and a form
 * type number. Values come in through the full constructor or the setters and go out through the
 * matching getters, and each accessor touches only its own field.
 */
package com.cynolin.mobiliteam.lib_persistence.utils;

public class ObjectTypeDB {

    /**
     * Fields are package-private, so classes in this package can read and write them directly
     * without the accessors; every String starts as "" and each number or flag as 0 or false, so
     * the no-argument constructor leaves no field null.
     */
    String ID = "";
    String name = "";
    String detail = "";
    String titleFormat = "";
    String descriptionFormat1 = "";
    String descriptionFormat2 = "";
    int version = 0;
    boolean isDeleted = false;
    String pluginsettings = "";
    boolean canEdit = false;
    int formTypeId = 0;

    public ObjectTypeDB() {
        super();
    }

    /**
     * Argument order differs from field order: pluginsettings comes between isDeleted and canEdit,
     * and descriptionFormat1 and descriptionFormat2 are both Strings, so swapping them still
     * compiles and stores each in the other's field.
     */
    public ObjectTypeDB(String iD, String name, String detail,
                        String titleFormat, String descriptionFormat1,
                        String descriptionFormat2, int version, boolean isDeleted, String pluginsettings, boolean canEdit, int formTypeId) {
        super();
        // Each null String argument becomes "", so getters return non-null values right after this
        // constructor; for example, passing null for detail makes getDetail() return "".
        ID = iD == null ? "" : iD;
        this.name = name == null ? "" : name;
        this.detail = detail == null ? "" : detail;
        this.titleFormat = titleFormat == null ? "" : titleFormat;
        this.pluginsettings=pluginsettings == null ? "" : pluginsettings;
        this.descriptionFormat1 = descriptionFormat1 == null ? "" : descriptionFormat1;
        this.descriptionFormat2 = descriptionFormat2 == null ? "" : descriptionFormat2;
        this.version = version;
        this.isDeleted = isDeleted;
        this.canEdit = canEdit;
        this.formTypeId = formTypeId;
    }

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

    /**
     * Unlike the constructor, this and the other String setters store the argument as given, so
     * setID(null) makes getID() return null.
     */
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


}
