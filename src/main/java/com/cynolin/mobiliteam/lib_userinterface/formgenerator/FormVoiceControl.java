/*
 * Provides a form field for voice recordings. It has an add-files button, a record toggle and a
 * play button. The add-files button and both toggle states send OPEN_UPLOAD_ACTIVITY broadcasts,
 * with types "voicefiles", "recordstart" and "recordstop". The toggle also times the recording and
 * shows the elapsed time in the indicator. setValue parses the same url array as the video
 * control, stores a FILEUPLOAD JSON string in data, and keeps the last URL for the play button,
 * which plays it with MediaPlayer. isValid only checks that a required field has some attachment.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cynolin.mobiliteam.core.util.AppConf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormVoiceControl extends FormWidget {
	protected String				description			= "";
	protected TextView				txtDescription;
	/**
	 * Action shared by the add-files, record-start and record-stop broadcasts; the "type" extra
	 * tells them apart.
	 */
	private String					OPEN_UPLOAD_ACTIVITY	= "OPEN_UPLOAD_ACTIVITY";
	String							stringUri				= "";
	/**
	 * Set to true by add-files and back to false when recording starts. setValue uses it to decide
	 * between replacing and appending the indicator text.
	 */
	boolean							fileaddbool				= false;
	/**
	 * recordstarted is set when the toggle turns on and recordstopped when it turns off. getTime
	 * needs both.
	 */
	Date recordstarted, recordstopped;

	private Context					mContext;
	List<String>					filename;
	private File					HOME_DIR;
	private final String			sdCard					= Environment.getExternalStorageDirectory().getAbsolutePath();
	LinearLayout					MainLayout;
	Button							addfileslabel, playlabel;
	ToggleButton					togRecord;
	TextView						indicator;
	String							control_name;
	TextView						recordlabel, controlnamelabel;
	private String					data;

	@SuppressWarnings({ "deprecation" })
	public FormVoiceControl(Context context, String controlname) {
		super(context, controlname);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MainLayout = (LinearLayout) inflater.inflate(R.layout.voice_control, null);
		addfileslabel = (Button) MainLayout.findViewById(R.id.voice_control_AddFiles);

		// This label also carries the error set by isValid.
		controlnamelabel = (TextView) MainLayout.findViewById(R.id.voice_control_name);
		controlnamelabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		controlnamelabel.setText(getDisplayText());
		controlnamelabel.setTypeface(null, Typeface.BOLD);

		playlabel = (Button) MainLayout.findViewById(R.id.voice_control_play);

		indicator = (TextView) MainLayout.findViewById(R.id.voice_control_indicator);

		togRecord = (ToggleButton) MainLayout.findViewById(R.id.toggleRecord);

		txtDescription = new TextView(context);
		txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		txtDescription.setLayoutParams(FormCreator.defaultLayoutParams);
		txtDescription.setTypeface(null, Typeface.ITALIC);

		addfileslabel.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				// Sends type "voicefiles" and sets fileaddbool, so the next setValue with URLs
				// replaces the indicator text.
				Intent broadcastIntent = new Intent();
				broadcastIntent.putExtra("control_name", getControlName());
				broadcastIntent.putExtra("type", "voicefiles");
				broadcastIntent.setAction(OPEN_UPLOAD_ACTIVITY);
				mContext.sendBroadcast(broadcastIntent);
				fileaddbool = true;
			}
		});

		togRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Clears fileaddbool so the next setValue appends to the indicator, disables play
				// during recording, records the start time and announces "recordstart".
				if (isChecked) {
					fileaddbool = false;
					playlabel.setEnabled(false);
					SimpleDateFormat simpleDate = new SimpleDateFormat("hh:mm:ss");
					recordstarted = new Date();
					indicator.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
					indicator.setText("Recording ...");
					Intent broadcastIntentRecordStart = new Intent();
					broadcastIntentRecordStart.putExtra("control_name", getControlName());
					broadcastIntentRecordStart.putExtra("type", "recordstart");
					broadcastIntentRecordStart.setAction(OPEN_UPLOAD_ACTIVITY);
					mContext.sendBroadcast(broadcastIntentRecordStart);

				} else {
					// Turning the toggle off re-enables play, shows the elapsed time (90 seconds
					// shows as "0:1:30") and announces "recordstop". recordstarted must already be
					// set by an earlier on-state.
					playlabel.setEnabled(true);
					recordstopped = new Date();
					indicator.setTextColor(context.getResources().getColor(android.R.color.black));
					indicator.setText(getTime(recordstarted, recordstopped));
					Intent broadcastIntentRecordStop = new Intent();
					broadcastIntentRecordStop.putExtra("control_name", getControlName());
					broadcastIntentRecordStop.putExtra("type", "recordstop");
					broadcastIntentRecordStop.setAction(OPEN_UPLOAD_ACTIVITY);
					mContext.sendBroadcast(broadcastIntentRecordStop);
				}

			}
		});

		playlabel.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Each click creates a new MediaPlayer for the last URL. An empty stringUri does
				// nothing and shows no message.
				if (stringUri != null && !stringUri.equals("")) {
					Uri uri = Uri.parse(stringUri);
					MediaPlayer mp = MediaPlayer.create(mContext, uri);
					// create() returns null when the address cannot be played
					if (mp == null)
						return;
					mp.start();
					Toast.makeText(mContext, "playing ..", Toast.LENGTH_SHORT).show();
				}
			}
		});

		_layout.addView(MainLayout);
	}


	@Override
	public void setValue(String value) {

		// A new list on each call, so URLs from earlier values are dropped, not merged.
		filename = new ArrayList<String>();
		getUrlListFromData(value, filename);
		if (filename.size() > 0) {
			data = makeData();
			String indicatortext = indicator.getText().toString();
			// Same rule as the video control: with no "File" in the indicator, the text is
			// replaced after add-files and appended after a recording.
			if (!indicatortext.contains("File")) {
				if (fileaddbool) {
					indicator.setText("\n File Attached");
				} else {
					indicator.setText(indicatortext + "\n File Attached");
				}
			} else if (fileaddbool) {
				indicator.setText("\n File Attached");
			}
		} else {
			// With no URLs, the indicator goes back to the recording prompt and data becomes "[]".
			data = "[]";
			indicator.setText("Toggle to record.");
		}
	}

	/**
	 * For [{"url":"r1"},{"url":"r1"}] this fills [r1] and sets stringUri to r1. Objects without
	 * "url" are skipped. URLs gathered before a parse error are kept, and the error is only logged
	 * in debug builds.
	 */
	public void getUrlListFromData(String data, List<String> filename) {
		if (data.equals("")) {
			return;
		}
		try {
			JSONArray jarray = new JSONArray(data);
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject json = jarray.getJSONObject(i);
				if (json.has("url")) {
					String url = json.getString("url");
					if (!filename.contains(url)) {
						filename.add(url);

						stringUri = url;
					}
				}

			}
		} catch (Exception e) {
			if (AppConf.DEBUG)

				Log.e("ImageControl", "FormButton : getUrlListFormData: " + e.toString());
		}
	}

	/**
	 * Each URL becomes {"FileUrl":url,"Caption":""} inside a "FILEUPLOAD" array. It returns "" if
	 * JSON building throws.
	 */
	public String makeData() {
		String result = "";
		try {
			JSONArray jarray = new JSONArray();
			for (String s : filename) {
				JSONObject json = new JSONObject();
				json.put("FileUrl", s);
				json.put("Caption", "");
				jarray.put(json);
			}

			JSONObject resultjson = new JSONObject();
			resultjson.put("FILEUPLOAD", jarray);
			result = resultjson.toString();
			return result;
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e("ImageControl", "FormButton/makedata()" + e.toString());
		}
		return result;
	}

	/**
	 * Used for the indicator when recording stops. Hours wrap at 24 and the parts are not zero
	 * padded, so 3,725,000 ms gives "1:2:5".
	 */
	public String getTime(Date recordstarted, Date recordstopped) {
		long diff = recordstopped.getTime() - recordstarted.getTime();
		long s = (diff / 1000) % 60;
		long m = (diff / (60 * 1000)) % 60;
		long h = (diff / (60 * 60 * 1000)) % 24;
		long d = (diff / (24 * 60 * 60 * 1000));

		String s1 = "" + h + ":" + m + ":" + s;
		SimpleDateFormat parser = new SimpleDateFormat("HH:MM:SS");
		return s1;
	}

	@Override
	public boolean isValid() {
		// Starts as valid, and null data counts as empty, so this can run before any setValue.
		// Unlike the video control, it does not check the file type.
		boolean isFieldValid = true;
		if(this.isRequired()) {
			if (data == null || data.equalsIgnoreCase("") || data.equals("[]")) {
				isFieldValid = false;
				controlnamelabel.setError(getDisplayText() + " Required");
				Toast.makeText(mContext, getDisplayText() + " Required", Toast.LENGTH_SHORT).show();
			}
		}
		return isFieldValid;
	}

	@Override
	public String getValue() {
		return data;
	}

	@Override
	public String getDefaultValue() {
		// This control has no default value; it always returns null.
		return null;
	}

	@Override
	public void setDescription(String value) {
		description = value;
		// An empty or literal "null" description adds nothing. Otherwise txtDescription is added
		// to _layout below the control.
		if (!description.equals("") && !description.equals("null")) {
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

	@Override public void removeFocus() {

	}
}
