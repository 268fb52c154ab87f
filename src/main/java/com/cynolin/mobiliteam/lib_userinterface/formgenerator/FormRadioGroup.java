/*
 * Builds a labelled radio-button choice from the JSON "options" array and keeps the chosen text as
 * the widget's value. The constructor makes one button per trimmed option, in array order, inside
 * a RadioGroup placed below a bold label in a vertical layout added to the inherited _layout. A
 * click goes through onClick to setValue, which checks the button whose text matches ignoring
 * case, and then the change listener fires. setOrientation can move the group into a horizontal
 * scroller, and setDescription appends an italic note.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormRadioGroup extends FormWidget implements View.OnClickListener{
    protected JSONObject _options;
    protected TextView _label;
    protected String TAG = this.getClass().getName();
    protected LinearLayout native_layout;
    /**
     * One button per option, in the same order as labelsList; filled only by the constructor.
     */
    private RadioButton[] rbuttons;

    RadioGroup rgroup;
    protected TextView txtDescription;
    protected String description = "";
    protected Map<String, String> _propmap;
    private String orientation = "vertical";
    /**
     * Returned by getValue; only setValue changes it, so it keeps the trimmed text given there
     * even when no button matches.
     */
    private String selectedValue = "";
    private String defaultValue = "";
    /**
     * Trimmed option texts; hasOption searches them and setValue falls back to the first one.
     */
    private List<String> labelsList;

    public FormRadioGroup(Context context, String name, JSONObject options) {
        super(context, name);
        native_layout = new LinearLayout(context);
        native_layout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        native_layout.setOrientation(LinearLayout.VERTICAL);
        labelsList = new ArrayList<>();

        rgroup = new RadioGroup(context);
        rgroup.setOrientation(LinearLayout.VERTICAL);

        if (AppConf.DEBUG) Log.i("options", options.toString());

        _options = options;
        _label = new TextView(context);
        _label.setText(getDisplayText());
        _label.setLayoutParams(FormCreator.defaultLayoutParams);
        _label.setTypeface(null, Typeface.BOLD);

        txtDescription = new TextView(context);
        txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        txtDescription.setLayoutParams(FormCreator.defaultLayoutParams);
        txtDescription.setTypeface(null, Typeface.ITALIC);

        try {

            // A missing "options" key throws JSONException, which is caught below, so the group is
            // left with no buttons.
            JSONArray propertyNames = (JSONArray) options.get("options");
            rbuttons = new RadioButton[propertyNames.length()];

            for (int i = 0; i < propertyNames.length(); i++) {
                String p = propertyNames.getString(i);

                RadioButton rb = new RadioButton(context);
                rb.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
                rgroup.addView(rb);
                rb.setText(p.trim());
                labelsList.add(p.trim());
                rb.setOnClickListener(this);

                rbuttons[i] = rb;
            }
        } catch (JSONException e) {
            if (AppConf.DEBUG) e.printStackTrace();
        }

        native_layout.addView(_label);
        native_layout.addView(rgroup);
        _layout.addView(native_layout);
    }

    @Override
    public String getValue() {
        return selectedValue;
    }

    @Override
    public void setValue(String value) {
        // A value matching no option is replaced by the first option and the listener is told of
        // that change. A value beginning with "[object." is the exception: it is kept as given, so
        // no button will match it.
        selectedValue = value.trim();
        if (!hasOption(selectedValue) && !value.startsWith("[object.")) {
            selectedValue = labelsList.get(0);
            invokedChangeListener();
        }

        // Every button whose text equals the value ignoring case is checked; with no match this
        // call checks nothing and the group keeps any earlier selection.
        for (RadioButton radioButton : rbuttons) {
            if (radioButton.getText().toString().equalsIgnoreCase(selectedValue)) {
                rgroup.check(radioButton.getId());
            }
        }
    }

    /**
     * Compares trimmed, lower-cased text, so " Yes" matches the option "yes". The loop visits
     * every label and returns true if any matches, or false for an empty list.
     */
    public boolean hasOption(String value) {
        boolean result = false;
        for (String label : labelsList) {
            label = label.trim().toLowerCase();
            value = value.trim().toLowerCase();
            if (label.equals(value)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void setToggleHandler(FormCreator.FormWidgetToggleHandler handler) {
        super.setToggleHandler(handler);
    }

    @Override
    public void onClick(View view) {
        // Clicked text is always one of the options, so setValue takes no fallback and sends no
        // notice of its own; the listener fires once, here.
        String value = ((RadioButton) view).getText().toString();
        setValue(value);
        invokedChangeListener();
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;

    }

    @Override
    public void setDescription(String value) {
        description = value;
        // Empty text or the literal string "null" adds nothing; otherwise the italic note is
        // appended to _layout below the radio group.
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
    public void setOrientation(String orientation) {
        this.orientation = orientation;

        // Only "horizontal", in any case, rebuilds the layout: the group leaves native_layout and
        // is re-added inside a HorizontalScrollView appended after the label, so a wide row
        // scrolls. Any other value only sets vertical buttons.
        if (orientation.equalsIgnoreCase("horizontal")) {
            native_layout.removeView(rgroup);
            HorizontalScrollView hsv = new HorizontalScrollView(context);
            hsv.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
            rgroup.setOrientation(LinearLayout.HORIZONTAL);

            hsv.addView(rgroup);
            native_layout.addView(hsv);

        } else {
            rgroup.setOrientation(LinearLayout.VERTICAL);
        }
    }

    @Override
    public String getOrientation() {
        return orientation;
    }

    @Override
    public void requestFocus() {
        rgroup.requestFocus();
        _label.requestFocus();
    }

    @Override
    public void removeFocus() {

    }

    public void invokeListener() {
        invokedChangeListener();
    }

    /**
     * Passes this widget to the inherited toggle handler on a selection, if a handler is set; the
     * picked item is ignored.
     */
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

}
