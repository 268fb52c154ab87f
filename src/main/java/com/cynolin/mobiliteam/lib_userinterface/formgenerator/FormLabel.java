/*
 * Shows a field as read-only text: a bold label with the field's display name, plus a TextView
 * holding the value. Only the label is added to the layout; the value lives in _input, which
 * getValue reads, setValue writes and getEditText returns.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.util.AppConf;

public class FormLabel extends FormWidget implements ITextView {
	
	
	protected TextView _label;
	protected TextView _input;
	private String defaultvalue="";
	

	public FormLabel(Context context, String property,String value) {
		super(context, property);
		_label=new TextView(context);
		_label.setText(getDisplayText());
		_label.setLayoutParams(FormCreator.defaultLayoutParams);
		_label.setTypeface(null, Typeface.BOLD);
		_label.setTextSize(15);
		_input=new TextView(context);
		_input.setTextSize(20);
		
		// The constructor value is kept as the default, so getDefaultValue returns it even after
		// setValue changes the text.
		defaultvalue=value;
		setValue(value);
		_layout.addView(_label);
		
	}

	@Override
	public String getValue() {
		
		return _input.getText().toString();
	
		
	}

	@Override
	public void setValue(String value) {
		_input.setText(value);
	}

	@Override
	public void setHint(String value) {
		_input.setHint(value);

	}

	@Override
	public void setHint(String value, int inputType) {
		_input.setHint(value);
		setInputType(inputType);
	}

	@Override
	public void setFocusable(boolean value) {
		if(AppConf.DEBUG) Log.v(this.getClass().getName(), "setFocusable "+value);
		_input.setFocusable(value);

	}

	@Override
	public void setInputType(int value) {
		
		_input.setInputType(value);
		super.setInputType(value);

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
		
		// Only the base class check counts; a failure puts a generic "Please enter valid" error on
		// the value view, and a pass clears it.
		boolean val= super.isValid() ;
		if(!val){
			_input.setError("Please enter valid "+getDisplayText());
		}
		else{
			_input.setError(null);
		}
		
		return val;
	}

	@Override
	public String getDefaultValue() {
		
		return defaultvalue;
	}

	@Override
	public void requestFocus() {
		_label.requestFocus();
		
	}

	@Override
	public void removeFocus() {
		
	}
	
	

}
