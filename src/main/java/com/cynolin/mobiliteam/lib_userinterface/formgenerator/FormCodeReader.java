/*
 * Builds a form field with a bold label, a text box with a scan button beside it, and an italic
 * description line, stacked inside the inherited _layout. Tapping the button sends a broadcast
 * naming this control, and setValue stores text in data and shows it in the box. isValid copies
 * typed text into data before it checks whether the field is required and then applies the
 * base-class restriction check.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("NewApi")
public class FormCodeReader extends FormWidget {

	/**
	 * The value returned by getValue; only setValue writes it, so typed text reaches it only when
	 * isValid runs.
	 */
	private String data;
	protected TextView txtDescription;
	EditText text_display_name;
	TextView text_content;
	ImageButton imgbtn_barcode;
	protected String description = "";

	Context mContext;
	/**
	 * Action of the broadcast sent by the scan button; a receiver must register for this exact
	 * string to get the request.
	 */
	String OPEN_UPLOAD_ACTIVITY = "OPEN_UPLOAD_ACTIVITY";
	private TextView _label;

	public FormCodeReader(Context context, String name) {
		super(context, name);

		mContext = context;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));

		LinearLayout innerlayout = new LinearLayout(context);
		innerlayout.setOrientation(LinearLayout.HORIZONTAL);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
		innerlayout.setLayoutParams(params);

		_label = new TextView(context);
		_label.setText(getDisplayText());
		_label.setLayoutParams(FormCreator.defaultLayoutParams);
		_label.setTypeface(null, Typeface.BOLD);

		text_display_name = new EditText(context);
		text_display_name.setBackgroundResource(R.drawable.shape_login_edittext);
		// Width is a fixed 350 pixels, not scaled by screen density.
		ActionBar.LayoutParams txtparams = new ActionBar.LayoutParams(350, ActionBar.LayoutParams.WRAP_CONTENT);
		txtparams.setMargins(5, 10, 10, 5);
		text_display_name.setLayoutParams(txtparams);

		imgbtn_barcode = new ImageButton(context);
		imgbtn_barcode.setImageDrawable(context.getResources().getDrawable(R.drawable.code_reader));
		ActionBar.LayoutParams imgparams = new ActionBar.LayoutParams(55, 55);
		imgbtn_barcode.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		imgbtn_barcode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ask the hosting screen to open the code scanner for this control
				Intent broadcastIntent = new Intent();
				// control_name lets the receiver tell which field asked, and type marks the
				// request as a code read.
				broadcastIntent.putExtra("control_name", getControlName());
				broadcastIntent.putExtra("type", "codereader");
				broadcastIntent.setAction(OPEN_UPLOAD_ACTIVITY);
				mContext.sendBroadcast(broadcastIntent);
			}
		});

		txtDescription = new TextView(context);
		txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		txtDescription.setLayoutParams(FormCreator.defaultLayoutParams);
		txtDescription.setTypeface(null, Typeface.ITALIC);

		innerlayout.addView(text_display_name);
		innerlayout.addView(imgbtn_barcode);
		layout.addView(_label);
		layout.addView(innerlayout);
		layout.addView(txtDescription);
		_layout.addView(layout);
	}

	@SuppressWarnings("deprecation")
	private int getMaxWidth() {
		// The cast needs mContext to be an Activity; any other Context throws ClassCastException.
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// Removes 37 percent of the screen width using integer division, e.g. 1080 gives
		// 1080*37/100 = 399, leaving 681.
		int percentOded = ((width * 37) / 100);
		width = width - percentOded;
		return width;
	}

	@Override
	public void setValue(String value) {
		data = value;
		text_display_name.setText(value);
	}

	@Override
	public boolean isValid() {

		boolean valid = false;

		String value = text_display_name.getText().toString();
		// Only non-empty text is copied into data, so an empty box leaves the last stored value in
		// place for the checks below.
		if (!(value == null || value.equals(""))) {
			setValue(value);
		}

		// A missing required value only shows a toast and leaves the box unmarked; otherwise the
		// base-class check decides and sets or clears the error icon.
		if (isRequired() && (this.getValue() == null || this.getValue().isEmpty())) {
			Toast.makeText(context, getDisplayText() + " Required", Toast.LENGTH_SHORT).show();
		} else {
			boolean isValid = super.isValid();

			if (!isValid) {
				text_display_name.setError(super.getRestrictionMessage());
			} else {
				text_display_name.setError(null);
				valid = true;
			}
		}
		return valid;
	}

	@Override
	public String getValue() {
		return data;
	}

	@Override
	public String getDefaultValue() {
		return "";
	}

	@Override
	public void setDescription(String value) {
		description = value;
		// The literal "null" counts as empty, so no text is shown, but description still keeps the
		// raw value.
		if (!(description.equals("") || description.equals("null"))) {
			txtDescription.setText(value);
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
}
