/*
 * Builds a form field of a bold label above a text box, and checks what the user typed. Both
 * constructors create the two views and add them to the shared `_layout` from FormWidget. They
 * also read an optional validation expression and message from the property JSON, and finish with
 * setValue so the change listener sees the starting text. The six-argument constructor also
 * disables the box for read-only fields, clears the box's error on touch and calls the change
 * listener on each focus change. isValid adds blank and length checks to the base class result and
 * shows the first failure on the box.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.util.AppConf;

import org.json.JSONObject;

public class FormEditText extends FormWidget implements ITextView {


    protected TextView _label;
    protected EditText _input;
    protected String _defaultValue;
    protected TextView txtDescription;
    protected String description = "";
    /**
     * Length limits kept as text and trimmed by their setters; checkLimit parses them, and "" or
     * "null" in either one means no limit at all.
     */
    protected String maxLength = "";
    protected String minLength = "";
    private String validationExpression = null;
    private String validationMessage = null;

    public FormEditText(Context context, String property, String value,
                        JSONObject propertyJson) {
        super(context, property);

        _label = new TextView(context);
        _label.setText(getDisplayText());
        _label.setLayoutParams(FormCreator.defaultLayoutParams);
        _label.setTypeface(null, Typeface.BOLD);
        _input = new EditText(context);
        _input.setBackgroundResource(R.drawable.shape_login_edittext);
        _input.setLayoutParams(FormCreator.defaultLayoutParams);
        _input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        _input.setPadding(10, 10, 10, 10);
        txtDescription = new TextView(context);
        txtDescription.setTextAppearance(context, android.R.attr.textAppearanceSmall);

        _layout.addView(_label);
        _layout.addView(_input);

        // getString throws when a key is missing and the catch below swallows it, so a JSON
        // without "Validation Expression" leaves both fields null, while one with only the
        // expression keeps it and leaves the message null.
        try {
            validationExpression = propertyJson.getString("Validation Expression");
            validationMessage = propertyJson.getString("Validation Message");
        } catch (Exception ex) {
            if (AppConf.DEBUG) {
                ex.printStackTrace();
            }
        }

        // Runs last because setValue writes into _input and fires the change listener, so the
        // views must already exist.
        setValue(value);
    }

    public FormEditText(Context context, String property, String value, boolean canEdit, boolean isReadOnly,
                        JSONObject propertyJson) {
        super(context, property);

        _label = new TextView(context);
        _label.setText(getDisplayText());
        _label.setLayoutParams(FormCreator.defaultLayoutParams);
        _label.setTypeface(null, Typeface.BOLD);
        _input = new EditText(context);
        _input.setBackgroundResource(R.drawable.shape_login_edittext);
        _input.setLayoutParams(FormCreator.defaultLayoutParams);
        _input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        _input.setPadding(10, 10, 10, 10);
        // The box is editable only when canEdit is true and isReadOnly is false; either flag alone
        // disables it.
        if (!canEdit || isReadOnly) {
            _input.setEnabled(false);
        } else {
            _input.setEnabled(true);
        }

        txtDescription = new TextView(context);
        txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        txtDescription.setLayoutParams(FormCreator.defaultLayoutParams);
        txtDescription.setTypeface(null, Typeface.ITALIC);

        _layout.addView(_label);
        _layout.addView(_input);

        try {
            validationExpression = propertyJson.getString("Validation Expression");
            validationMessage = propertyJson.getString("Validation Message");
        } catch (Exception ex) {
            if (AppConf.DEBUG) {
                ex.printStackTrace();
            }
        }

        if (!getDescription().equals("") && !getDescription().equals("null")) {
            txtDescription.setText(getDescription());
            _layout.addView(txtDescription);
        }

        // Gaining and losing focus both call the base class change listener, so listeners also run
        // when the user leaves the field.
        _input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                invokedChangeListener();
            }
        });

        _input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clears a validation error as soon as the user touches the box; returning false
                // lets the EditText still handle the touch itself, such as placing the cursor.
                _input.setError(null);
                return false;
            }
        });

        setValue(value);
    }

    @Override
    public String getValue() {
        // Leading and trailing spaces are dropped, so "  ab " comes back as "ab" and the length
        // checks count 2 characters.
        return _input.getText().toString().trim();

    }


    @Override
    public void setValue(String value) {
        _input.setText(value);
        // Listeners are notified on programmatic changes too, including the one at construction.
        invokedChangeListener();
    }

    @Override
    public void setHint(String value) {
        _input.setHint(value);
    }

    @Override
    public void setHint(String hint, int inputType) {
        this._input.setHint(hint);
        setInputType(inputType);
        setHint(hint);
    }

    @Override
    public void setFocusable(boolean value) {
        if (AppConf.DEBUG) {
            Log.v(this.getClass().getName(), "setFocusable " + value);
        }
        _input.setFocusable(value);
    }

    @Override
    public void setInputType(int value) {
        super.setInputType(value);
        _input.setInputType(value);
    }

    @Override
    public View getEditText() {

        return _input;
    }

    @Override
    public TextView getTextView() {

        return _label;
    }

    @Override
    public boolean isValid() {
        boolean check = true;
        // val keeps the base class result so the message choice below can use it; check starts out
        // equal to it.
        boolean val = super.isValid();
        if (check && super.isValid()) {
            check = true;
        } else {
            check = false;
        }

        // Checks run in a fixed order and only the first failure sets the error: blank, then
        // length limits, then the base restriction message. For example a required field holding
        // "a" with limits 2 and 10 shows the length message even if the base check also failed.
        if (isRequired()) {
            if (getValue().trim().isEmpty()) {
                _input.setError("The required field could not be blank");
                check = false;
            } else if (!checkLimit()) {
                _input.setError("mininum allowed characters : " + getMinLength() + " \n maximum allowed characters : " + getMaxLength());
                check = false;
            } else if (!val) {
                _input.setError(super.getRestrictionMessage());
                check = false;
            }
        } else if (!getValue().trim().isEmpty()) {
            if (!checkLimit()) {
                _input.setError("mininum allowed characters : " + getMinLength() + " \n maximum allowed characters : " + getMaxLength());
                check = false;
            } else if (!val) {
                _input.setError(super.getRestrictionMessage());
                check = false;
            }
        }
        // A passing field clears any error left over from an earlier call.
        if (check){
            _input.setError(null);
        }
        return check;
    }

    /**
     * A min and max length of 0 means no limit is set for the field.
     */
    public boolean checkLimit() {
        boolean ismanageble = false;
        int minlim = 0;
        int maxlim = 0;
        try {
            // Both limits must be present; if either is "", "null" or null, both stay 0 and every
            // value passes. With min "2" and max "10", "abc" (length 3 after trimming) passes and
            // "a" fails. A min above the max fails every value, and a non-numeric limit makes
            // parseInt throw, which the catch turns into false.
            if (!"".equals(minLength) && !"".equals(maxLength) && minLength != null && maxLength != null && !"null".equals(minLength) && !"null".equals(maxLength)) {
                minlim = Integer.parseInt(minLength);
                maxlim = Integer.parseInt(maxLength);

            }
            if (minlim == 0 && maxlim == 0) {
                ismanageble = true;
            } else if (minlim <= maxlim) {

                int len = getValue().trim().length();
                if (len >= minlim && len <= maxlim) {
                    ismanageble = true;
                }

            }
        } catch (Exception e) {
            if (AppConf.DEBUG) Log.e("check limit FormEditText", e.toString());
        }
        return ismanageble;
    }

    @Override
    public String getMinLength() {
        return minLength;
    }

    @Override
    public void setMinLength(String minlength) {
        // Trimming lets " 5 " parse later; a null argument throws NullPointerException here.
        this.minLength = minlength.trim();
    }

    @Override
    public String getMaxLength() {
        return maxLength;
    }

    @Override
    public void setMaxLength(String maxlength) {
        this.maxLength = maxlength.trim();
    }

    @Override
    public String getDefaultValue() {

        return _defaultValue;
    }

    @Override
    public void setDefaultValue(String defval) {
        _defaultValue = defval;
    }

    @Override
    public void requestFocus() {

        _input.requestFocus();
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
        // Empty text and the literal "null" add nothing; otherwise the description view is
        // appended below the input.
        if (!this.description.equals("") && !this.description.equals("null")) {
            txtDescription.setText(description);
            _layout.addView(txtDescription);
        }
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public void removeFocus() {

    }

    public void setValidationExpression(String validationExpression) {
        this.validationExpression = validationExpression;
    }

    public String getValidationExpression() {
        return this.validationExpression;
    }

    public void setValidationMessage(String validationMessage) {
        this.validationMessage = validationMessage;
    }

    public String getValidationMessage() {
        return this.validationMessage;
    }

    @Override
    public void setError(String error) {
        _input.setError(error);
    }

}
