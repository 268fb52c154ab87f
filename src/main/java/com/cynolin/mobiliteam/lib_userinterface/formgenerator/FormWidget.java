/*
 * Base class for one input widget in a generated form. The constructor builds a vertical
 * LinearLayout that serves as the widget's outer view, and subclasses supply the input control and
 * its value through getValue. Settings read from a schema are stored mostly as strings with empty
 * defaults and are exposed through getters and setters. isValid checks the current value, and the
 * toggle map turns that value into lists of names to show or hide. Registered change listeners are
 * called from MTextWatcher each time the text changes.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class FormWidget {

    protected Context context;
    protected LinearLayout _layout;
    protected View _view;
    protected int _priority;
    protected String _property;
    protected String _displayText;
    protected HashMap<String, ArrayList<String>> _toggles;
    protected FormCreator.FormWidgetToggleHandler _handler;
    protected String controlName;
    protected String category;
    protected String restrictionRegex;
    protected String restrictionMessage;
    protected boolean required = false;
    protected boolean isHidden = false;
    protected boolean canEdit = false;
    protected String formtype="";
    protected String mindate="";
    protected String maxdate="";
    protected String compression="";
    protected String minLength="";
    protected String maxLength="";
    protected String keypad;
    protected String limit="";
    protected String mode="";
    protected boolean readOnly;

    protected String orientation="";

    protected String description = "";

    private JSONObject schemaData;

    public String getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(String maxLength) {
        this.maxLength = maxLength;
    }

    public String getMinLength() {
        return minLength;
    }

    public void setMinLength(String minLength) {
        this.minLength = minLength;
    }

    /**
     * Listeners are called in the order they were added; adding the same listener twice means it
     * is called twice for each change.
     */
    private List<IChangeEventListener> changeEvents;
    /**
     * The display text starts out equal to the property name, and the listener list is created
     * here, so every instance can accept listeners right after construction.
     */
    public FormWidget(Context c, String propertyName)
    {
        context = c;
        _layout = new LinearLayout(context);
        _layout.setLayoutParams(FormCreator.defaultLayoutParams);
        _layout.setOrientation(LinearLayout.VERTICAL);
        _property = propertyName;
        _displayText = propertyName;
        changeEvents = new ArrayList<>();
    }
    
    public abstract String getDefaultValue();
    public abstract String getValue();
    /**
     * Returns the outer container, not the subclass's inner control, so hiding or showing the
     * widget affects its whole block.
     */
    public View getView() {
        return _layout;
    }
    public void setVisibility(int visibility) {
        _layout.setVisibility(visibility);
    }
    public abstract void removeFocus();
    public abstract void requestFocus();
    /**
     * These base versions ignore their input and return fixed defaults; only subclasses that
     * override them react to these settings.
     */
    public void setFocusable(boolean focus) {};
    public void setInputType(int type){};
    public void setKeypad(String keypad) {};
    public String getSource(){return "";};
    public void setSource(String source){};
    public void setValue(String value) {};

    public void setDefaultValue(String value) {};

    public void setHint(String value) {};
    public void setHint(String value,int hntTextview) {};
    public void setModifiers(JSONObject modifiers){};

    public void setPriority(int pri) {
        _priority = pri;
    }   
    public int getPriority() {
        return _priority;
    }
    public String getPropertyName() {
        return _property;
    }
    public String getDisplayText() {
        return _displayText;
    }
    
    public String getRestrictionRegex(){return restrictionRegex;};
    public void setRestrictionRegex(String restriction){restrictionRegex=restriction;};
    public String getFormType(){return formtype;};
    public String getRestrictionMessage(){return restrictionMessage;};
    public void setRestrictionMessage(String restrictionMsg){restrictionMessage=restrictionMsg;};
    public void setCompression(String compression){this.compression=compression;};
    public String getMinDate(){return mindate;}
    public String getMaxDate(){return maxdate;}

    public String getCompression(){return compression;};
    public void setMode(String mode){this.mode=mode;};
    public String getMode(){return mode;};
    public void setLimit(String limit){this.limit=limit;};
    public String getLimit(){return limit;};
    public void setOrientation(String orientation){this.orientation=orientation;};
    public String getOrientation(){return orientation;};

    /**
     * Lowercases and trims the input, then capitalises the first letter after each whitespace run.
     * For example, " hELLO wORLD " becomes "Hello World". A leading digit does not count as a
     * letter, so "3rd place" becomes "3Rd Place".
     */
    public String toTitleCase(String input) {
        char[] chars = input.trim().toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++) {
            if (!found && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            } else if (Character.isWhitespace(chars[i])) {
                found = false;
            }
        }
        return String.valueOf(chars);
    }

    public void setToggles(HashMap<String,ArrayList<String>> toggles) {
        _toggles = toggles;
    }

    /**
     * Looks up the list for the current value. The list returned is the map's own list, so any
     * change made to it also changes the toggles. An unknown value or an unset map gives a new
     * empty list.
     */
    public ArrayList<String> getToggledOn(){
        if (_toggles == null)
            return new ArrayList<String>();

        if (_toggles.get(getValue()) != null){
            return _toggles.get(getValue());
        }
        return new ArrayList<String>();
    }

    /**
     * Gathers the lists of every key other than the current value into one list. For example, with
     * toggles {A:[x], B:[y,z]} and value "A", it returns [y,z]. A name that appears under several
     * other keys is added once for each key.
     */
    public ArrayList<String> getToggledOff(){
        ArrayList<String> arrayListReturn= new ArrayList();
        if (_toggles==null){
            return arrayListReturn;}
        Set<String> keys=_toggles.keySet();
        for(String key:keys) {
            if (!key.equals(getValue())) {
                ArrayList<String> tempArrList = _toggles.get(key);
                if (tempArrList==null){
                    arrayListReturn=new ArrayList<>();
                    break;
                }
                for (int i = 0; i < tempArrList.size(); i++) {
                    arrayListReturn.add(tempArrList.get(i));
                }
            }
        }
        return arrayListReturn;
    }

    public void setToggleHandler(FormCreator.FormWidgetToggleHandler fwth) {
        _handler = fwth;
    }

    /**
     * A custom regex takes priority, and the literal string "null" counts as having no regex.
     * String.matches must cover the whole value, so "[0-9]{3}" accepts "123" but rejects "1234".
     * When a regex is present, the required flag is not checked, so an empty value passes only if
     * the regex matches an empty string.
     */
    public boolean isValid(){
        String regx = getRestrictionRegex();
        if(regx != null && !"null".equals(regx) && !regx.isEmpty()){
            return getValue().matches(regx);
        }else{ //Default check only when there is no custom regex

            if (isRequired()){
                return !getValue().isEmpty();
            }
        }
        return  true;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public JSONObject getSchemaData() {
        return schemaData;
    }

    public void setSchemaData(JSONObject schemaData) {
        this.schemaData = schemaData;

    }

    public void setFormType(String formtype){
        this.formtype=formtype;
    }

    public void setMinDate(String date){
        mindate=date;
    }

    public void setMaxDate(String date){
        maxdate=date;
    }




    public boolean isHidden() {
        return isHidden;
    }

    /**
     * GONE removes the layout from the parent's measurement, not just from view, so a hidden
     * widget takes up no space.
     */
    public void setHidden(boolean hidden) {
        isHidden = hidden;
        if (isHidden)
            setVisibility(View.GONE);
        else
            setVisibility(View.VISIBLE);
    }

    public String getControlName() {
        return controlName;
    }

    public void setControlName(String controlName) {
        this.controlName = controlName;
    }

    public void setFilterValue(String referencedCategory, String referencedValue) {

    }

    public void setFilterValue(Map<String ,String> att_value) {

    }
    public void setDescription(String desc){
        description = desc;
    }

    public String getDescription(){
        return description;
    }
    
    /**
     * The base class returns 0; subclasses that have a list may override this.
     */
    public int getListID(){return 0;};

    public void setError(String error) {

    }

    public void addChangeEventListener(IChangeEventListener listener)
    {
        changeEvents.add(listener);
    }

    /**
     * The contains check lets this return false for a listener that was never added. Only the
     * first matching entry is removed.
     */
    public boolean removeChangeEventListener(IChangeEventListener listener)
    {
         if(changeEvents.contains(listener))
            return changeEvents.remove(listener);
         return false;
    }

    /**
     * Listeners must not add or remove listeners inside changeEventInvoked, because the for-each
     * iterator over the ArrayList would then throw ConcurrentModificationException.
     */
    protected void invokedChangeListener() {
        for (IChangeEventListener cEvents : changeEvents
             ) {
            cEvents.changeEventInvoked(this);
        }
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * This is an inner, non-static class so it can reach the enclosing widget's listeners.
     * onTextChanged fires for each edit, including text set from code, so listeners can be called
     * many times during a single user action.
     */
    class MTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            invokedChangeListener();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
