/*
 * Shows a labelled drop-down whose entries come from the last string in the JSON "options" array,
 * tried in turn as a stored list ("[list"), object instances ("[objectdatasource") or a key of the
 * latest profile ("[member."); if none of these loads, the literal options are shown sorted. The
 * filter setters reload list or object entries under attribute conditions. setValue strips
 * JSONDATA wrappers and a "Value" object before selecting, and getValue reads the selection from
 * the adapter. setToggleHandler replaces the default selection listener.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.core.util.JsonText;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSpinner extends FormWidget {
    private static String SCHEMA_KEY_OPTIONS = "options";
    protected JSONObject _options;
    protected TextView _label;
    protected String TAG = this.getClass().getName();
    protected Spinner _spinner;
    protected ArrayAdapter<String> _adapter;
    protected TextView txtDescription;
    protected Map<String, String> _propmap;
    /**
     * Database id of the resolved list: 0 until a "[list" entry is read, then whatever listExist
     * returned; only values above 0 load entries.
     */
    private int _listID = 0;
    protected String defaultValue = "";
    /**
     * Holds the first options entry, while the loaders read the last entry, so the two differ only
     * when the array has more than one string.
     */
    protected String source = "";
    protected String description = "";

    public FormSpinner(Context context, String name, JSONObject options) {
        super(context, name);
        if (AppConf.DEBUG) Log.i("options", options.toString());

        _options = options;
        try {
            // Any failure here, such as an empty array, is ignored and source stays empty.
            if (_options.has(SCHEMA_KEY_OPTIONS))
                setSource(_options.getJSONArray(SCHEMA_KEY_OPTIONS).getString(0));
        } catch (Exception ex) {
        }
        _label = new TextView(context);
        _label.setText(getDisplayText());
        _label.setLayoutParams(FormCreator.defaultLayoutParams);
        _label.setTypeface(null, Typeface.BOLD);

        txtDescription = new TextView(context);
        txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        txtDescription.setLayoutParams(FormCreator.defaultLayoutParams);
        txtDescription.setTypeface(null, Typeface.ITALIC);

        _spinner = new Spinner(context);
        _spinner.setLayoutParams(FormCreator.defaultLayoutParams);
        _spinner.setPadding(10, 10, 10, 10);
        _adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner.setAdapter(_adapter);
        _spinner.setSelection(0);

        // Sources are tried unfiltered; the literal options are used only when both loaders return
        // false, for example when the entry has no marker or a "[list" category has no stored
        // list.
        if (!loadList("", "") && !loadMember()) {
            List<String> optionlist = new ArrayList<String>();
            try {
                JSONArray propertyNames = (JSONArray) options.get("options");
                for (int i = 0; i < propertyNames.length(); i++) {
                    String p = propertyNames.getString(i);
                    optionlist.add(p.trim());
                }
                if (optionlist != null && optionlist.size() > 0) {
                    // Sorted alphabetically, so the order on screen need not follow the JSON.
                    Collections.sort(optionlist);
                    _adapter.addAll(optionlist);
                }
            } catch (JSONException e) {
                if (AppConf.DEBUG) e.printStackTrace();
            }
        }

        _layout.addView(_label);
        _layout.addView(_spinner);

        // Default listener: it re-applies the picked text through setValue and fires the change
        // listener.
        _spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                setValue(_adapter.getItem(position));
                invokedChangeListener();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    @Override
    public String getValue() {
        // With no selection the position is clamped to 0, and an empty adapter yields "".
        int position = _spinner.getSelectedItemPosition();
        if (position < 0) position = 0;
        String value = "";
        if (!_adapter.isEmpty() && _adapter.getCount() > position) {
            value = _adapter.getItem(position);
        }
        return value;
    }

    @Override
    public void setValue(String value) {
        try {
            // For example {"Value":"Red"} is reduced to Red before the exact lookup; text not in
            // the adapter gives position -1. Exceptions are only logged.
            String s = refineValue(value);
            _spinner.setSelection(_adapter.getPosition(getValueFromJSON(s)));
        } catch (Exception e) {
            if (AppConf.DEBUG) Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Replaces each embedded object holding a "JSONDATA" string with that string's "Value".
     * Parsing starts two characters before the key, at the object's opening brace and quote. For
     * example, x {"JSONDATA":"{\"Value\":\"A\"}"} becomes x A. The text the object was read from
     * is replaced. On failure, the last extracted Value, or the input, is returned.
     */
    public String refineValue(String value) {
        String result = value;
        try {
            while (value.contains("JSONDATA")) {
                String jobjString = value.substring(value.indexOf("JSONDATA") - 2);
                JSONObject valobj = new JSONObject(jobjString);
                String res = valobj.getString("JSONDATA");
                JSONObject robj = new JSONObject(res);
                result = robj.getString("Value");
                value = value.replace(JsonText.leadingObject(jobjString), result);
            }

            result = value;
        } catch (Exception ex) {
            if (AppConf.DEBUG) Log.e("FormSpinner: " + getControlName(), ex.toString());
        }
        return result;
    }

    @Override
    public void setToggleHandler(FormCreator.FormWidgetToggleHandler handler) {
        super.setToggleHandler(handler);
        // After this call, selections only toggle and no longer pass through setValue or the
        // change listener.
        _spinner.setOnItemSelectedListener(new SelectionHandler(this));
    }

    @Override
    public void setFilterValue(String attributeName, String attributeValue) {
        // The result is dropped; when this loader returns false it has not touched the adapter, so
        // earlier entries stay.
        loadList(attributeName, attributeValue);
    }

    @Override
    public void setFilterValue(Map<String, String> nameValue) {
        loadList(nameValue);

    }

    @Override
    public int getListID() {

        return _listID;
    }

    class SelectionHandler implements AdapterView.OnItemSelectedListener {
        protected FormWidget _widget;

        public SelectionHandler(FormWidget widget) {
            if (AppConf.DEBUG) Log.i(this.getClass().getName(), widget.getDisplayText());
            _widget = widget;
        }

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                   long arg3) {
            if (_handler != null) _handler.toggle(_widget);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    /**
     * Returns true once a stored list has filled the adapter or an object source was handled;
     * returns false when there is no marker, the list is not found or "options" is not an array.
     * Empty attributeName and attributeValue mean no filter.
     */
    private boolean loadList(String attributeName, String attributeValue) {

        if (AppConf.DEBUG) Log.i("Sequence", "Loading List");
        try {
            JSONArray options;
            String s = "";

            Object obj = _options.get(SCHEMA_KEY_OPTIONS);
            if (obj instanceof JSONArray) {
                options = _options.getJSONArray(SCHEMA_KEY_OPTIONS);
            } else {
                return false;
            }
            // Only the last string is kept, so markers are read from the final entry.
            for (int i = 0; i < options.length(); i++) {
                s = options.getString(i);
            }

            if (s.contains("[list")) {
                // Example: for "[list.color]" i is 0 and j is 11; substring(3, 11) gives
                // "st.color", and splitting on dots makes "color" the category at index 1.
                int i = s.indexOf("[");
                int j = s.indexOf("]");
                String result = s.substring(i + (3), j);
                String[] splt = result.split("\\.");
                DatabaseHandler dHandler = new DatabaseHandler(context);
                String category = splt[1].toLowerCase();
                setCategory(category);
                _listID = dHandler.listExist(category);
                if (_listID > 0) {
                    List<String> list = new ArrayList<>();
                    if (attributeName.isEmpty() && attributeValue.isEmpty()) {
                        list = dHandler.getListValues(_listID);
                    } else {
                        list = dHandler.getListValues(_listID, attributeName, attributeValue);
                    }
                    // A found list with no values gets one blank entry, so the spinner shows an
                    // empty choice instead of old entries; both branches return true.
                    if (list.size() > 0) {
                        _adapter.clear();
                        Collections.sort(list);
                        _adapter.addAll(list);
                        _adapter.notifyDataSetChanged();
                        return true;
                    } else {
                        _adapter.clear();
                        _adapter.addAll(new String[]{""});
                        _adapter.notifyDataSetChanged();
                        return true;
                    }

                }
            } else if (s.contains("[objectdatasource")) {// options backed by object instances
                // The marker is not JSON, so getValueFromJSON leaves it unchanged as the default.
                setDefaultValue(s);
                DatabaseHandler dHandler = new DatabaseHandler(context);
                if (!(s == null || (s.equals("") || s.equals("null")))) {
                    // Example: "[objectdatasource.Asset]" splits to objectdatasource and Asset,
                    // and Asset is the type name looked up.
                    String[] splt = getStringSplit(s);
                    String objecttypeID = dHandler.getObjectTypeIDByName(splt[1]);
                    if (AppConf.DEBUG) Log.d("LISTOBJECT", "ObjectTypeID= " + objecttypeID);
                    // An empty or non-positive type ID leaves the adapter untouched, yet true is
                    // still returned below.
                    if (!(objecttypeID.trim().equals("")) && Integer.parseInt(objecttypeID) > 0) {
                        List<ObjectDetailDb> allObjlist = dHandler.getAllObjectInstance(objecttypeID);
                        List<String> objlist = new ArrayList<>();
                        if (attributeName.isEmpty() && attributeValue.isEmpty()) {
                            _adapter.clear();
                            // Titles are added in the order returned, without the sort used for
                            // list values.
                            for (ObjectDetailDb ob : allObjlist) {
                                String title = ob.getTitle();
                                _adapter.add(title);
                            }
                            _adapter.notifyDataSetChanged();

                        } else {
                            // Keeps only instances whose named field equals attributeValue
                            // ignoring case.
                            objlist = getObjectInstances(allObjlist, attributeName, attributeValue);
                            _adapter.clear();
                            _adapter.addAll(objlist);
                            _adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }

            }
            return false;
        } catch (JSONException e) {
            if (AppConf.DEBUG) Log.e(TAG, "load list" + e.toString());
            return false;
        }
    }

    /**
     * Filters on several attributes at once; a null map gives an empty value list, so a found list
     * shows one blank entry. Every exception is caught and yields false.
     */
    public boolean loadList(Map<String, String> att_values) {
        JSONArray options;
        String s = "";
        try {
            Object obj = _options.get(SCHEMA_KEY_OPTIONS);
            if (obj instanceof JSONArray) {
                options = _options.getJSONArray(SCHEMA_KEY_OPTIONS);
            } else {
                return false;
            }
            for (int i = 0; i < options.length(); i++) {
                s = options.getString(i);
            }

            if (s.contains("[list")) {
                int i = s.indexOf("[");
                int j = s.indexOf("]");
                String result = s.substring(i + (3), j);
                String[] splt = result.split("\\.");
                DatabaseHandler dHandler = new DatabaseHandler(context);
                String category = splt[1].toLowerCase();
                setCategory(category);
                _listID = dHandler.listExist(category);
                if (_listID > 0) {
                    List<String> list = new ArrayList<>();
                    if (att_values != null) {
                        list = dHandler.getListValues(_listID, att_values);
                    }
                    if (list.size() > 0) {
                        _adapter.clear();
                        Collections.sort(list);
                        _adapter.addAll(list);
                        _adapter.notifyDataSetChanged();
                        return true;
                    } else {
                        _adapter.clear();
                        _adapter.addAll(new String[]{""});
                        _adapter.notifyDataSetChanged();
                        return true;
                    }
                } else return false;
            } else if (s.contains("[objectdatasource")) {// options backed by object instances
                setDefaultValue(s);
                DatabaseHandler dHandler = new DatabaseHandler(context);
                if (!(s == null || (s.equals("") || s.equals("null")))) {
                    String[] splt = getStringSplit(s);
                    String objecttypeID = dHandler.getObjectTypeIDByName(splt[1]);
                    List<ObjectDetailDb> objlist = null;
                    // A blank type ID leaves objlist null; the loop below then throws after the
                    // adapter is cleared, and the catch returns false.
                    if (!(objecttypeID.trim().equals(""))) {
                        if (AppConf.DEBUG) Log.d("LISTOBJECT", "ObjectTypeID= " + objecttypeID);
                        objlist = dHandler.getAllObjectInstance(objecttypeID);
                    }
                    _adapter.clear();
                    for (ObjectDetailDb ob : objlist) {
                        // Only instances whose fields match every filter value are offered.
                        if (att_values != null && !ob.matchesFields(att_values))
                            continue;
                        String title = ob.getTitle();
                        _adapter.add(title);
                    }
                    _adapter.notifyDataSetChanged();
                    return true;
                }

            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private List<String> getObjectInstances(List<ObjectDetailDb> allObjlist, String attributeName, String attributeValue) {
        List<String> filteredObjectInstances = new ArrayList<>();
        try {
            for (ObjectDetailDb objectDetailDb : allObjlist) {
                // equalsIgnoreCase returns false for a null field value, so such instances are
                // skipped; an exception ends the scan and the titles collected so far are
                // returned.
                if (attributeValue.equalsIgnoreCase(objectDetailDb.getField(attributeName))) {
                    filteredObjectInstances.add(objectDetailDb.getTitle());
                }
            }
            return filteredObjectInstances;
        } catch (Exception ex) {
            if (AppConf.DEBUG) Log.e(TAG + " getObjectInstances", ex.toString());
        }
        return filteredObjectInstances;
    }

    /**
     * Handles a "[member." entry: the second dot-separated part, lower-cased, is a key into the
     * most recent profile's JSON, and its value is split on commas. For example "[member.Teams]"
     * reads "teams", and "A,B" gives entries A and B, unsorted and untrimmed. A missing key yields
     * "", which splits into one blank entry.
     */
    public boolean loadMember() {
        JSONArray options;
        String s = "";
        try {
            Object obj = _options.get(SCHEMA_KEY_OPTIONS);
            if (obj instanceof JSONArray) {
                options = _options.getJSONArray(SCHEMA_KEY_OPTIONS);
            } else {
                return false;
            }
            for (int i = 0; i < options.length(); i++) {
                s = options.getString(i);
            }
            if (s.contains("[member.")) {
                String[] splt = getStringSplit(s);
                DatabaseHandler dHandler = new DatabaseHandler(context);
                Profile profile = dHandler.getRecentProfile(true);
                String profileJson = profile.getDataInString();
                String value = splt[1].toLowerCase();
                String[] valsplit = getMemberData(value, profileJson).split(",");

                _adapter.clear();
                for (String str : valsplit)
                    _adapter.add(str);
                _adapter.notifyDataSetChanged();
                return true;

            }
            return false;
        } catch (Exception ex) {
            if (AppConf.DEBUG) Log.e(TAG, "loadMember " + ex.toString());
            return false;
        }
    }

    @Override
    public boolean isValid() {
        boolean ret = false;
        // Fails only when the field is required and the current entry is empty, such as the blank
        // entry of an empty list; a short toast names the field.
        if (isRequired() && getValue().isEmpty()) {
            Toast.makeText(context, getDisplayText() + " Required", Toast.LENGTH_SHORT).show();
        } else {
            ret = true;
        }
        return ret;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public void setDefaultValue(String defvalue) {
        // Stored after unwrapping a JSON object's "Value"; plain text is kept as is.
        defaultValue = getValueFromJSON(defvalue);

    }

    /**
     * Returns the "Value" string when the input parses as a JSON object with that key; any other
     * input, including an object without it, comes back unchanged.
     */
    private String getValueFromJSON(String defvalue) {
        try {
            JSONObject json = new JSONObject(defvalue);
            String value = json.getString("Value");
            defvalue = value;
        } catch (JSONException e) {
            if (AppConf.DEBUG) Log.e(TAG, e.getMessage());
        }
        return defvalue;
    }

    @Override
    public void setDescription(String value) {
        description = value;
        // Empty text or "null" adds nothing; otherwise the note goes below the spinner.
        if (!(description.equals("") || description.equals("null"))) {
            txtDescription.setText(value);
            _layout.addView(txtDescription);
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void requestFocus() {

    }

    @Override
    public void removeFocus() {

    }

    /**
     * Returns the key's value as a string, or "" when the text does not parse or lacks the key.
     */
    private String getMemberData(String variable, String json) {
        String result = "";
        try {
            JSONObject jsn = new JSONObject(json);
            if (jsn.has(variable)) {
                result = jsn.getString(variable);
            }
        } catch (Exception ex) {
            if (AppConf.DEBUG) Log.e(TAG, "getMemberData");
        }
        return result;
    }

    /**
     * Every bracket is removed before splitting on dots, so "[member.teams]" gives member and
     * teams.
     */
    public String[] getStringSplit(String val) {
        return val.replace("[", "").replace("]", "").split("\\.");
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public void setSource(String source) {
        this.source = source;
    }


}
