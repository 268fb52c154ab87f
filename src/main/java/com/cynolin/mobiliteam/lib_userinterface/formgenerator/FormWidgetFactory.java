/*
 * Builds form input widgets from JSON property descriptions. getWidget loads the most recent
 * profile from the database, asks createWidget for a widget class chosen by the property's type
 * value, and then copies each configured attribute onto the widget through small getters. When a
 * key is missing or unreadable, those getters fall back to false, 0, "" or null. The default text
 * is stored twice: raw as the default value, and as the current value after replaceTokens has
 * filled in [member.key] tokens from the profile and evaluated one substring(...) expression.
 * Toggles and the creator's toggle handler are attached only when the property holds a toggles
 * object.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.util.Log;

import com.cynolin.mobiliteam.core.exception.DataConversionException;
import com.cynolin.mobiliteam.core.exception.WidgetNotDefined;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormWidgetFactory {

    /**
     * Shared instance handed out by getInstance; it stays null until the first call.
     */
    private static FormWidgetFactory factory;
    /**
     * The SCHEMA_KEY_* strings are keys read from a property object, plus the values of its type
     * key that createWidget matches exactly and case-sensitively.
     */
    public static String SCHEMA_KEY_TYPE="type";
    public static String SCHEMA_KEY_BOOL="boolean";
    public static String SCHEMA_KEY_INT="integer";
    public static String SCHEMA_KEY_STRING="string";
    public static String SCHEMA_KEY_MULTILINESTRING="multilinestring";
    public static String SCHEMA_KEY_PLAINTEXT="plaintext";
    public static String SCHEMA_KEY_PRIORITY="priority";
    public static String SCHEMA_KEY_TOGGLES="toggles";
    public static String SCHEMA_KEY_DEFAULT="defaultvalue";
    public static String SCHEMA_KEY_MODIFIERS="modifiers";
    public static String SCHEMA_KEY_OPTIONS="options";
    public static String SCHEMA_KEY_HINT="hint";
    public static String SCHEMA_KEY_RADIO="radio";
    public static String SCHEMA_KEY_DATE="DateTime";
    public static String SCHEMA_KEY_RESTRICTION_REGEX = "restriction_regex";
    public static String SCHEMA_KEY_RESTRICTION_MESSAGE = "restriction_error";
    public static String SCHEMA_KEY_INPUTTYPE = "keypad";
    public static String SCHEMA_KEY_REQUIRED = "required";
    public static String SCHEMA_KEY_HIDDEN = "isHidden";
    public static String SCHEMA_KEY_NAME = "name";
    public static String SCHEMA_KEY_CONTROLNAME = "controlname";
    public static String SCHEMA_KEY_UPLOADCOMPONENT="Image";

    public static String SCHEMA_KEY_VOICECONTROL="VoiceMemo";
    public static String SCHEMA_KEY_VIDEOCONTROL="video";
    public static String SCHEMA_KEY_CODEREADER="CodeReader";
    public static String SCHEMA_KEY_SUBFORM="DetailForm";

    public static String SCHEMA_KEY_CANEDIT="canEdit";
    public static String SCHEMA_KEY_FORMTYPE="formtype";

    public static String SCHEMA_KEY_MINDATE="mindate";
    public static String SCHEMA_KEY_MAXDATE="maxdate";
    public static String SCHEMA_KEY_COMPRESSION = "compression";
    public static String SCHEMA_KEY_DESCRIPTION = "description";
    public static String SCHEMA_KEY_MODE = "mode";
    public static String SCHEMA_KEY_READONLY = "readOnly";
    public static String SCHEMA_KEY_LIMIT = "limit";
    public static String SCHEMA_KEY_MIN_LENGTH = "min_length";
    public static String SCHEMA_KEY_MAX_LENGTH = "max_length";
    public static String SCHEMA_KEY_ORIENTATION = "orientation";
    public static String SCHEMA_KEY_CHECKBOXLIST = "CheckboxList";


    /**
     * Log tag, taken from the runtime class name.
     */
    private String TAG = getClass().getName();

    private FormWidgetFactory(){

    }

    /**
     * Creates the factory on the first call and returns the same object on every later call.
     */
    public static FormWidgetFactory getInstance(){
        if(factory == null){
            factory = new FormWidgetFactory();
        }
        return factory;
    }

    /**
     * The widget's name comes from the property's own name key, which getName turns into "" for
     * the text "null" and into null when the key is missing. Every widget built here triggers a
     * database read for the profile.
     */
    public FormWidget getWidget(IFormCreator formCreator,String name, JSONObject property) throws WidgetNotDefined {
       // Set Data Profile for Token Strings
        DatabaseHandler handler = new DatabaseHandler(formCreator.getContext());
        Profile profile = handler.getRecentProfile(true);
        JSONObject member = profile.getDataInJson();
        String cname = getName(property);
        // createWidget returns null both for an unknown type and for a JSON read error, and either
        // case surfaces here as WidgetNotDefined.
        FormWidget widget = createWidget(formCreator.getContext(), cname, property);
        if(widget == null){
            throw new WidgetNotDefined("Widget for control Named : "+ cname + " has not been defined");
        }
        try {
            // The raw default keeps its tokens, while the value gets them expanded. For example,
            // with the profile {"Code":"42"} and the default "No. [member.code]", the value
            // becomes "No. 42". If the expansion throws, the default is already set, the value is
            // left untouched and the error is logged only in debug builds.
            widget.setDefaultValue(getDefault(property));
            String defaultValue = replaceTokens(getDefault(property), member);
            widget.setValue(defaultValue);
        } catch (DataConversionException e) {
            if (AppConf.DEBUG) Log.e(TAG, "Error Replace Token with Profile for data : Control : "+cname, e);
        }
        // Each setter below reads one key through its getter, so a malformed key only falls back
        // to that getter's default and never stops the build.
        widget.setRequired(getRequired(property));

        widget.setRestrictionRegex(getRestrictionRegex(property));
        widget.setRestrictionMessage(getRestrictionMessage(property));
        widget.setHidden(isHidden(property));
        widget.setKeypad(getKeypad(property));
        widget.setHint(getHint(property));
        widget.setControlName(getControlName(property));
        widget.setCanEdit(getCanEdit(property));
        widget.setFormType(getFormType(property));
        // The priority is 0 when the key is absent or cannot be read as an int.
        int priority = getPriority(property);
        widget.setPriority(priority);
        widget.setMinDate(getMinDate(property));
        widget.setMaxDate(getMaxDate(property));
        widget.setCompression(getCompression(property));
        widget.setDescription(getDescription(property));
        widget.setMode(getMode(property));
        widget.setLimit(getLimit(property));
        widget.setMinLength(getMinLength(property));
        widget.setMaxLength(getMaxLength(property));
        widget.setReadOnly(getReadOnly(property));
        widget.setOrientation(getOrientation(property));

        // processToggles can still return null when an entry in toggles is not an array, and that
        // null is then passed to setToggles.
        boolean toggles = hasToggles(property);
        if(toggles){
            widget.setToggles(processToggles(property));
            widget.setToggleHandler(formCreator.getFormWidgetToggleHandler());
        }
        return widget;
    }

    /**
     * Any JSONException here is swallowed and null is returned, because each branch assigns the
     * widget as its last step. This covers a missing type key, options that are not an object, an
     * unreadable canEdit or readOnly, and DateTime without a mode.
     */
    private FormWidget createWidget(Context context, String name, JSONObject property) {
        FormWidget widget=null;
        JSONObject options = null;
        try {
            // This is null when the defaultvalue key is absent, and that null is passed on to the
            // constructors below.
            String defaultValue = getDefault(property);
            String type = property.getString(SCHEMA_KEY_TYPE);

            if (AppConf.DEBUG) Log.i(TAG, ""+type);

            // The string type picks a dropdown or autocomplete field when options exist, an edit
            // text with explicit editability flags when canEdit is present, and a plain edit text
            // otherwise.
            if(type.equals(SCHEMA_KEY_STRING)){
                if(property.has(SCHEMA_KEY_OPTIONS)) {
                    options = property.getJSONObject(SCHEMA_KEY_OPTIONS);
                    String autocompleteflag = "";
                    if(property.has("isAutocomplete")){
                        autocompleteflag = property.getString("isAutocomplete");
                    }
                    // Autocomplete is used only when isAutocomplete reads as "true", ignoring
                    // case. An absent flag keeps "" and so gives a spinner.
                    if(autocompleteflag.equalsIgnoreCase("true")) {
                        //If the Flag was set to true, Use AutocompleteView
                        widget = new FormAutoCompleteText(context, name, options, property);
                    }else {
                        widget = new FormSpinner(context, name, options);
                    }
                }else if(property.has(SCHEMA_KEY_CANEDIT)){
                    // Unlike the multiline branch, the presence of canEdit is what selects this
                    // constructor. If getBoolean cannot read the value, the method returns null.
                    boolean canEdit = property.getBoolean(SCHEMA_KEY_CANEDIT);
                    boolean isReadOnly = false;
                    if(property.has(SCHEMA_KEY_READONLY)) {
                        isReadOnly = property.getBoolean(SCHEMA_KEY_READONLY);
                    }
                    widget =  new FormEditText(context, name, defaultValue, canEdit, isReadOnly, property);
                }else{
                    widget = new FormEditText(context, name, defaultValue, property);
                }
            }
            else if(type.equals(SCHEMA_KEY_MULTILINESTRING)){

                // Multiline text with options still uses a single-choice spinner. Without options,
                // canEdit and readOnly both default to false.
                if(property.has(SCHEMA_KEY_OPTIONS)) {
                    options = property.getJSONObject(SCHEMA_KEY_OPTIONS);
                    widget = new FormSpinner(context, name, options);
                }else {

                    boolean canEdit = false;
                    if(property.has(SCHEMA_KEY_CANEDIT)){
                        canEdit = property.getBoolean(SCHEMA_KEY_CANEDIT);
                    }
                    boolean isReadOnly = false;
                    if(property.has(SCHEMA_KEY_READONLY)) {
                        isReadOnly = property.getBoolean(SCHEMA_KEY_READONLY);
                    }
                    widget = new FormTextArea(context, name, defaultValue, canEdit, isReadOnly);
                }
            }
            else if(type.equals(SCHEMA_KEY_RADIO)){
                // A radio property without options falls back to a plain edit text rather than an
                // empty group.
                if(property.has(SCHEMA_KEY_OPTIONS)) {
                    options = property.getJSONObject(SCHEMA_KEY_OPTIONS);
                    widget = new FormRadioGroup(context, name, options);
                }else{
                    widget = new FormEditText(context, name, defaultValue, property);
                }
            }
            else if(type.equals(SCHEMA_KEY_PLAINTEXT)){
                // A plaintext label displays the default text, which may be null here.
                widget = new FormLabel(context, name, defaultValue);
            }
            else if(type.equals(SCHEMA_KEY_BOOL)){
                widget = new FormCheckBox(context, name);
            }
            else if(type.equals(SCHEMA_KEY_DATE)){
                // The mode key is read directly with getString, so a DateTime property without
                // mode yields null and WidgetNotDefined, even though getMode would give "".
                widget = new FormDatePicker(context, name, property.getString(SCHEMA_KEY_MODE), property);
            }
            else if(type.equals(SCHEMA_KEY_UPLOADCOMPONENT)){
               widget = new FormButton(context, name);
            }
            else if(type.equals(SCHEMA_KEY_VOICECONTROL)){
               widget = new FormVoiceControl(context, name);
            }
            else if(type.equals(SCHEMA_KEY_VIDEOCONTROL)){
                widget = new FormVideoControl(context, name);
            }
            else if(type.equals(SCHEMA_KEY_CODEREADER)){
                widget = new FormCodeReader(context, name);
            }
            else if(type.equals(SCHEMA_KEY_SUBFORM)){
                widget = new FormSubFormControl(context, name);
            }
            else if(type.equals(SCHEMA_KEY_CHECKBOXLIST)){
                // A CheckboxList always gets a widget: when options are absent it receives an
                // empty JSONObject instead.
                if(property.has(SCHEMA_KEY_OPTIONS)) {
                    options = property.getJSONObject(SCHEMA_KEY_OPTIONS);
                    widget = new FormCheckboxList(context, name, options);
                }else{
                    widget = new FormCheckboxList(context, name, new JSONObject());
                }
            }
            else if(type.equals(SCHEMA_KEY_INT)){
                // An integer with options becomes a spinner of choices; otherwise it becomes a
                // numeric edit text.
                if(property.has(SCHEMA_KEY_OPTIONS)) {
                    options = property.getJSONObject(SCHEMA_KEY_OPTIONS);
                    widget = new FormSpinner(context, name, options);
                }else{
                    widget = new FormNumericEditText(context, name);
                }
            }

        } catch (JSONException e) {

        }
        // This stays null when no branch matched the type value.
        return widget;

    }

    /**
     * Returns "" for the text "null" in any case, and null when the key is absent or unreadable.
     */
    private String getName(JSONObject obj){
        String string;
        try {
            string = obj.getString(SCHEMA_KEY_NAME);
            if ("null".equalsIgnoreCase(string)) {
                string = "";
            }
        }catch (JSONException ex){
            string = null;
        }
        return string;
    }

    /**
     * Uses the same rules as getName: "null" becomes "", and a missing key becomes null.
     */
    private String getDescription(JSONObject obj){
        String string;
        try {
            string = obj.getString(SCHEMA_KEY_DESCRIPTION);
            if ("null".equalsIgnoreCase(string)) {
                string = "";
            }
        }catch (JSONException ex){
            string = null;
        }
        return string;
    }
    /**
     * Returns null when no restriction regex is configured.
     */
    private String getRestrictionRegex(JSONObject obj){
        String regex = null;
        try {
            regex = obj.getString(SCHEMA_KEY_RESTRICTION_REGEX);
        } catch (JSONException e) {

        }
        return regex;

    }

    private String getRestrictionMessage(JSONObject obj){
        String message = null;
        try {
            message = obj.getString(SCHEMA_KEY_RESTRICTION_MESSAGE);
        } catch (JSONException e) {

        }
        return message;
    }

    /**
     * Returns false when the key is absent or not readable as a boolean. getRequired, getCanEdit
     * and getReadOnly follow the same pattern.
     */
    private boolean isHidden(JSONObject obj) {
        boolean hidden = false;
        try {
            hidden = obj.getBoolean(SCHEMA_KEY_HIDDEN);
        } catch (JSONException e) { }
        return hidden;
    }

    private boolean getRequired(JSONObject obj) {
        boolean required = false;
        try {
            required = obj.getBoolean(SCHEMA_KEY_REQUIRED);
        } catch (JSONException e) { }
        return required;
    }

    private boolean getCanEdit(JSONObject obj) {
        boolean canEdit = false;
        try {
            canEdit = obj.getBoolean(SCHEMA_KEY_CANEDIT);
        } catch (JSONException e) { }
        return canEdit;
    }

    private boolean getReadOnly (JSONObject obj) {
        boolean readOnly = false;
        try {
            readOnly = obj.getBoolean(SCHEMA_KEY_READONLY);
        } catch (JSONException e) { }
        return readOnly;
    }

    /**
     * Returns "" rather than null when no keypad is given.
     */
    private String getKeypad(JSONObject obj){
        String keypad = "";
        try {
            keypad = obj.getString(SCHEMA_KEY_INPUTTYPE);
        } catch (JSONException e) {

        }

        return keypad;

    }

    private int getPriority(JSONObject obj){
        int priority = 0;
        try {
            priority = obj.getInt(SCHEMA_KEY_PRIORITY);
        } catch (JSONException e) {

        }
        return priority;
    }
    /**
     * The has() check means an absent hint yields "" without going through an exception.
     */
    private String getHint(JSONObject obj){
        String hint = "";
        try {
            if(obj.has(SCHEMA_KEY_HINT)){
                hint = obj.getString(SCHEMA_KEY_HINT);
            }
        } catch (JSONException e) {

        }
        return hint;
    }
    private String getControlName(JSONObject obj){
        String controlname = "";
        try {
            if(obj.has(SCHEMA_KEY_CONTROLNAME)){
                controlname = obj.getString(SCHEMA_KEY_CONTROLNAME);
            }
        } catch (JSONException e) {

        }
        return controlname;
    }

    /**
     * Keeps a missing key (null) apart from an explicit "null" (""). replaceTokens later maps both
     * of them to "".
     */
    private String getDefault(JSONObject obj) {
        String string;
        try {
            string = obj.getString(SCHEMA_KEY_DEFAULT);
            if ("null".equalsIgnoreCase(string)) {
                string = "";
            }
        } catch (JSONException ex) {
            string = null;
        }
        return string;
    }

    /**
     * Returns "" when the key is absent and null only when a present value cannot be read as a
     * string. getMaxDate, getCompression, getMode, getLimit, getMinLength, getMaxLength and
     * getOrientation follow the same pattern.
     */
    private String getMinDate(JSONObject obj) {
        String result = "";
        try {
            if(obj.has(SCHEMA_KEY_MINDATE)){
                result = obj.getString(SCHEMA_KEY_MINDATE);
            }
        } catch (JSONException ex) {
            result = null;
        }
        return result;
    }

    private String getMaxDate(JSONObject obj) {
        String result = "";
        try {
            if(obj.has(SCHEMA_KEY_MAXDATE)){
                result = obj.getString(SCHEMA_KEY_MAXDATE);
            }
        } catch (JSONException ex) {
            result = null;
        }
        return result;
    }

    private String getCompression(JSONObject obj) {
        String result = "";
        try {
            if(obj.has(SCHEMA_KEY_COMPRESSION)){
                result = obj.getString(SCHEMA_KEY_COMPRESSION);
            }
        } catch (JSONException ex) {
            result = null;
        }
        return result;
    }

    private String getMode(JSONObject obj) {
        String result = "";
        try {
            if(obj.has(SCHEMA_KEY_MODE)){
                result = obj.getString(SCHEMA_KEY_MODE);
            }
        } catch (JSONException ex) {
            result = null;
        }
        return result;
    }

    private String getLimit(JSONObject obj) {
        String result = "";
        try {
            if(obj.has(SCHEMA_KEY_LIMIT)){
                result = obj.getString(SCHEMA_KEY_LIMIT);
            }
        } catch (JSONException ex) {
            result = null;
        }
        return result;
    }

    /**
     * The lengths and the limit are returned as raw strings, and nothing here checks that they are
     * numeric.
     */
    private String getMinLength(JSONObject obj) {
        String result = "";
        try {
            if(obj.has(SCHEMA_KEY_MIN_LENGTH)){
                result = obj.getString(SCHEMA_KEY_MIN_LENGTH);
            }
        } catch (JSONException ex) {
            result = null;
        }
        return result;
    }

    private String getMaxLength(JSONObject obj) {
        String result = "";
        try {
            if(obj.has(SCHEMA_KEY_MAX_LENGTH)){
                result = obj.getString(SCHEMA_KEY_MAX_LENGTH);
            }
        } catch (JSONException ex) {
            result = null;
        }
        return result;
    }

    private String getOrientation(JSONObject obj) {
        String result = "";
        try {
            if(obj.has(SCHEMA_KEY_ORIENTATION)){
                result = obj.getString(SCHEMA_KEY_ORIENTATION);
            }
        } catch (JSONException ex) {
            result = null;
        }
        return result;
    }

    /**
     * Returns true only when toggles holds a JSON object. An array or a string under that key
     * gives false.
     */
    protected boolean hasToggles(JSONObject obj) {
        boolean found = false;
        try {
            obj.getJSONObject(SCHEMA_KEY_TOGGLES);
            found = true;
        } catch (JSONException e) {
            // ignore
        }
        return found;
    }

    /**
     * Returns "" when formtype is absent or unreadable, and prints the stack trace only in debug
     * builds.
     */
    protected String getFormType(JSONObject obj) {
        String result = "";
        if(obj.has(SCHEMA_KEY_FORMTYPE)) {
            try {
                result = obj.getString(SCHEMA_KEY_FORMTYPE);
            } catch (JSONException ex) {
                if(AppConf.DEBUG)   ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Maps each toggle name to its list of strings. For example, {"yes":["a","b"],"no":[]} becomes
     * {yes=[a,b], no=[]}. If any entry is not an array, the whole result is null and entries read
     * earlier are discarded.
     */
    protected HashMap<String, ArrayList<String>> processToggles(JSONObject property) {
        HashMap<String, ArrayList<String>> map = null;
        try {
            map = new HashMap<>();
            JSONObject toggleList = property.getJSONObject(SCHEMA_KEY_TOGGLES);

            JSONArray toggleNames = toggleList.names();
            // names() is null for an empty toggles object
            for(int j = 0; toggleNames != null && j < toggleNames.length(); j++) {
                String toggleName = toggleNames.getString(j);
                JSONArray toggleValues = toggleList.getJSONArray(toggleName);
                ArrayList<String> toggled = new ArrayList<>();
                map.put(toggleName, toggled);
                for(int k = 0; k < toggleValues.length(); k++) {
                    toggled.add(toggleValues.getString(k));
                }
            }

        }catch (JSONException e){
            map = null;
        }
        return map;
    }
    /**
     * Profile tokens are expanded first, so the substring expression can cut a profile value. With
     * the profile {"Code":"12345"}, "substring([member.code],0,2)" becomes "12". Null or empty
     * input returns "" before the profile is touched.
     */
    private String replaceTokens(String data, JSONObject member) throws DataConversionException {
        if(data == null || data.isEmpty()) return "";
        // Replaces [member.<key>] tokens with the matching profile values
        try {
            // Each profile key is tried against the text once, in the order the profile object
            // yields its keys.
            Iterator itr = member.keys();
            while (itr.hasNext()) {
                String key = itr.next().toString();
                String value = "";
                try {
                    value = member.getString(key);
                } catch (JSONException e) {
                    // Ignore Key Type Exceptions
                }
                // The key is lowercased inside the token, but replace is case-sensitive, so the
                // text must write the key in lowercase. A profile key "Code" matches only
                // [member.code]. A value getString cannot read is replaced with "".
                data = data.replace("[member." + key.toLowerCase() + "]", value);
            }

            // Handles the first substring(text,start,end) expression
            String patternSubstring = "substring\\((.+),([0-9]+),([0-9]+)\\)";
            Pattern pattern = Pattern.compile(patternSubstring);
            Matcher matcher = pattern.matcher(data);
            // Only the first match is evaluated, so a second substring(...) expression in the text
            // stays literal.
            if (matcher.find()) {
                String input = matcher.group(1);
                int index = Integer.parseInt(matcher.group(2));
                int length = Integer.parseInt(matcher.group(3));
                // The third number is used as the end index, not as a length.
                // "substring(ABCDEF,1,3)" gives "BC". Every occurrence of the matched expression
                // text is replaced.
                data = data.replace(data.substring(matcher.start(), matcher.end()), input.substring(index, length));
            }
            return data;

        }catch (Exception ep){
            // Out-of-range indexes (for example an end of 9 on a six-character input) and numbers
            // too large for int both end up here. The message shows the text after token
            // replacement.
            throw new DataConversionException("Exception occured during conversion of "+data);
        }
    }

}
