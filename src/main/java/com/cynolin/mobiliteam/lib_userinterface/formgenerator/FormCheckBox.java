/*
 * Wraps an Android CheckBox as a form widget whose value is the text "true" or "false". Every
 * change of the checked state, whether from a tap or from setValue, first runs the toggle handler
 * and then the change listeners. Rules therefore run after the toggles, and they win wherever both
 * set the visibility of the same control.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * A yes/no field: a check box labelled with the display text. Its value is "true" or "false"; a
 * change sets the toggled fields and notifies the change listeners.
 */
public class FormCheckBox extends FormWidget {

	protected CheckBox _checkbox;
	/**
	 * Only stored and returned; nothing in this class applies it to the box.
	 */
	private String defaultValue = "";

	public FormCheckBox(Context context, String property) {
		super(context, property);
		_checkbox = new CheckBox(context);
		_checkbox.setText(getDisplayText());
		_checkbox.setLayoutParams(FormCreator.defaultLayoutParams);
		_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (_handler != null)
					_handler.toggle(FormCheckBox.this);
				invokedChangeListener();
			}
		});
		_layout.addView(_checkbox);
	}

	@Override
	public String getValue() {
		return String.valueOf(_checkbox.isChecked());
	}

	/**
	 * Only "true", in any case, checks the box.
	 */
	@Override
	public void setValue(String value) {
		// setChecked fires the listener only when the state actually changes, so setting the
		// current value causes no toggle.
		_checkbox.setChecked("true".equalsIgnoreCase(value));
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(String value) {
		defaultValue = value;
	}

	@Override
	public void requestFocus() {
		_checkbox.requestFocus();
	}

	@Override
	public void removeFocus() {
		_checkbox.clearFocus();
	}
}
