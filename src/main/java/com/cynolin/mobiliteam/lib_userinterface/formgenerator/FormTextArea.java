/*
 * Builds a multi-line text input for a generated form, with a bold label above it and an optional
 * italic description added below it. The text is read back trimmed. isValid checks, in this order,
 * that a required field is not blank, that the text fits the length limit, and that it passes the
 * superclass restriction. It reports the first failure as an error on the input. Setting a value
 * and any focus change both call invokedChangeListener, and touching the input clears any error
 * shown.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.util.AppConf;

public class FormTextArea extends FormWidget implements ITextView {
	protected String			description	= "";
	protected String			limit		= "";
	protected TextView			txtDescription;
	protected EditText			_input;							// TextBox like control
	protected TextView			_label;
	protected String			_defaultValue;

	public FormTextArea(Context context, String controlname, String value, boolean focusable, boolean readOnly) {
		super(context, controlname);

		// Created here but only added to _layout by setDescription, and only when it gets a
		// non-empty description.
		txtDescription = new TextView(context);
		txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		txtDescription.setLayoutParams(FormCreator.defaultLayoutParams);
		txtDescription.setTypeface(null, Typeface.ITALIC);

		_label = new TextView(context);
		_label.setText(getDisplayText());
		_label.setLayoutParams(FormCreator.defaultLayoutParams);
		_label.setTypeface(null, Typeface.BOLD);

		_input = new EditText(context);
		_input.setBackgroundResource(R.drawable.shape_login_edittext);
		_input.setLayoutParams(FormCreator.defaultLayoutParams);
		_input.setSingleLine(false);
		_input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		_input.setPadding(10, 10, 10, 10);
		// A read-only field is disabled, so it shows its value but cannot be edited or focused for
		// typing.
		if (readOnly) {
			_input.setEnabled(false);
		} else {
			_input.setEnabled(true);
		}
		// The label is added before the input, so it sits ahead of it in _layout.
		_layout.addView(_label);
		_layout.addView(_input);
		// Fires on both gaining and losing focus, so leaving the field also notifies listeners.
		_input.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				invokedChangeListener();
			}
		});
		_input.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				// Clears any error set by isValid as soon as the user touches the field. Returning
				// false leaves the touch to the EditText's own handling.
				_input.setError(null);
				return false;
			}
		});
		// Runs after the listeners are attached, so the initial value also goes through
		// invokedChangeListener.
		setValue(value);
	}

	@Override
	public String getValue() {
		// Trimmed, so "  abc  " returns "abc". isValid and checkLimit both measure this trimmed
		// text.
		return _input.getText().toString().trim();
	}

	@Override
	public void setValue(String value) {
		_input.setText(value);
		invokedChangeListener();
	}


	@Override
	public void setHint(String value) {
		_input.setHint(value);
	}

	@Override
	public void setHint(String value,int InputType) {
		_input.setHint(value);
		setHint(value);
	}

	@Override
	public void setFocusable(boolean value) {
		if (AppConf.DEBUG)
			Log.v(this.getClass().getName(), "setFocusable " + value);
		_input.setFocusable(value);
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
		boolean isFieldValid = true;
		// Kept so the restriction result is reported only after the blank check and the length
		// check have passed.
		boolean isValid = super.isValid();
		isFieldValid = (isFieldValid && super.isValid()) ? true : false;
		// Only one error is shown, from the first check that fails. An optional field left empty
		// skips all checks and is valid.
		if (this.isRequired()) {
			if (this.getValue().trim().isEmpty()) {
				_input.setError("The required field could not be blank");
				isFieldValid = false;
			} else if (!checkLimit()) {
				_input.setError("mininum allowed characters : " + getMinLength() + " \n maximum allowed characters : "+ getMaxLength());
				isFieldValid = false;
			} else if (!isValid) {
				_input.setError(super.getRestrictionMessage());
				isFieldValid = false;
			}
		} else if (!getValue().trim().isEmpty()) {
			if (!checkLimit()) {
				_input.setError("mininum allowed characters : " + getMinLength() + " \n maximum allowed characters : "+ getMaxLength());
				isFieldValid = false;
			} else if (!isValid) {
				_input.setError(super.getRestrictionMessage());
				isFieldValid = false;
			}
		}

		// Clears any error left from an earlier failed validation.
		if (isFieldValid) {
			_input.setError(null);
		}
		return isFieldValid;
	}

	/**
	 * Checks only the upper bound. With limit "10", "hello world!" (12 characters) gives false and
	 * "hello" gives true. A limit that is not numeric makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public boolean checkLimit() {
		boolean result = false;
		int intlimit = Integer.parseInt(this.getLimit());
		// a limit of 0 means no length restriction
		if (intlimit == 0) {
			result = true;
		} else {

			if (this.getValue().length() > intlimit) {
				result = false;
			} else {
				result = true;
			}

		}
		return result;
	}

	@Override
	public String getDefaultValue() {
		return this._defaultValue;
	}

	@Override
	public void setDefaultValue(String value) {
		this._defaultValue = value;
	}

	@Override
	public void setDescription(String value) {
		description = value;
		// Both an empty string and the literal text "null" count as no description, so no view is
		// added.
		if (!description.equals("") && !description.equals("null")) {
			txtDescription.setText(value);
			_layout.addView(txtDescription);
		}
	}

	@Override
	public void setLimit(String value) {
		this.limit = value;
	}

	@Override
	public String getLimit() {
		// An empty or literal "null" limit becomes "0", which checkLimit treats as no restriction.
		if (!this.limit.equals("") && !this.limit.equals("null")) {
			return this.limit;
		}
		return "0";
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void requestFocus() {

	}

	@Override public void removeFocus() {

	}

}
