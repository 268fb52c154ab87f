/*
 * Builds a numeric form field: a bold label above an EditText that opens the phone keypad and
 * offers a Done action. The constructor sets no value, so callers fill it with setValue, and
 * setDescription appends an italic description line below the input.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class FormNumericEditText extends FormWidget {


	protected TextView _label;
	protected EditText _input;
	protected TextView txtDescription;
	protected int _priority;
	protected String description="";

	public FormNumericEditText(Context context, String property) {
		super(context, property);

		_label=new TextView(context);
		_label.setText(getDisplayText());
		_label.setTypeface(null, Typeface.BOLD);
		_input=new EditText(context);
		// The phone input class allows symbols such as + besides digits, so getValue can return
		// more than plain digits.
		_input.setInputType(InputType.TYPE_CLASS_PHONE);
		_input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		_input.setLayoutParams(FormCreator.defaultLayoutParams);

		txtDescription = new TextView(context);
		txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		txtDescription.setLayoutParams(FormCreator.defaultLayoutParams);
		txtDescription.setTypeface(null, Typeface.ITALIC);
		_layout.addView(_label);
		_layout.addView(_input);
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
	public boolean isValid() {
		// Validity comes only from the base class check; a failure shows "Please enter valid" plus
		// the display name on the box, and a pass clears any old error.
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

		return "";
	}

	@Override
	public void requestFocus() {

	}


	@Override
	public void removeFocus() {

	}


	@Override
	public void setDescription(String description) {
		this.description = description;
		// The literal text "null" is treated like an empty description and adds nothing.
		if(!this.description.equals("") && !this.description.equals("null"))
		{
			txtDescription.setText(description);
			_layout.addView(txtDescription);
		}
	}


	@Override
	public String getDescription() {
		return this.description;
	}
}
