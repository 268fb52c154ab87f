/*
 * Provides a form field for attaching a video. It inflates a layout with file-pick, camera and
 * play icons. The file-pick and camera icons send an OPEN_UPLOAD_ACTIVITY broadcast naming this
 * control and a type. setValue takes a JSON array of objects with "url" keys and collects the
 * distinct URLs. It re-encodes them as a FILEUPLOAD JSON string in data, which getValue returns
 * and isValid checks. The last URL parsed becomes the target of the play icon.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.util.AppConf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormVideoControl extends FormWidget {
	protected String			description	= "";
	protected TextView			txtDescription;
	/**
	 * Action shared by the file-pick and camera broadcasts; only the "type" extra tells them
	 * apart.
	 */
	private String				OPEN_UPLOAD_ACTIVITY	= "OPEN_UPLOAD_ACTIVITY";
	String						stringUri				= "";
	/**
	 * Set to true by a file-pick click. setValue then replaces the indicator text instead of
	 * appending to it.
	 */
	boolean						fileaddbool				= false;
	Date						recordstarted, recordstopped;
	private Context				mContext;
	List<String>				filename;
	private File				HOME_DIR;
	private final String		sdCard	= Environment
												.getExternalStorageDirectory()
												.getAbsolutePath();
	LinearLayout				MainLayout;
	ImageView					addfileslabel, playlabel, camera;
	TextView					indicator,videoControlLabel;
	String						control_name;
	private String				data;

	@SuppressWarnings({ "deprecation" })
	public FormVideoControl(Context context, String controlname) {
		super(context, controlname);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MainLayout = (LinearLayout) inflater.inflate(R.layout.video_control,
				null);
		addfileslabel = (ImageView) MainLayout
				.findViewById(R.id.videocontrol_lblfileselect);
		videoControlLabel = (TextView) MainLayout.findViewById(R.id.videocontrol_lblcontrol);
		playlabel = (ImageView) MainLayout.findViewById(R.id.videocontrol_play);
		camera = (ImageView) MainLayout.findViewById(R.id.videocontrol_lblcamera);
		indicator = (TextView) MainLayout
				.findViewById(R.id.video_control_indicator);
		txtDescription = new TextView(context);
		txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		txtDescription.setLayoutParams(FormCreator.defaultLayoutParams);
		txtDescription.setTypeface(null, Typeface.ITALIC);

		addfileslabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends type "files" and sets fileaddbool, so the next setValue that finds URLs
				// rewrites the indicator.
				Intent broadcastIntent = new Intent();
				broadcastIntent.putExtra("control_name", getControlName());
				broadcastIntent.putExtra("type", "files");
				broadcastIntent.setAction(OPEN_UPLOAD_ACTIVITY);
				mContext.sendBroadcast(broadcastIntent);
				fileaddbool = true;
				
			}
		});

		playlabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// stringUri is the last URL collected by getUrlListFromData. It opens in any
				// viewer that handles "video/mp4". If it is empty, only an "Invalid" toast is
				// shown.
				if (stringUri != null && !stringUri.equals("")) {
					Uri uri = Uri.parse(stringUri);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setDataAndType(uri, "video/mp4");
					context.startActivity(intent);
				} else {
					Toast.makeText(context, "Invalid", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends type "video". Unlike the file-pick click, it leaves fileaddbool unchanged.
				Intent broadcastIntent = new Intent();
				broadcastIntent.putExtra("control_name", getControlName());
				broadcastIntent.putExtra("type", "video");
				broadcastIntent.setAction(OPEN_UPLOAD_ACTIVITY);
				mContext.sendBroadcast(broadcastIntent);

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

			// If the indicator does not yet mention "File", it is replaced after a file pick and
			// appended to otherwise. For example, "Ready" becomes "Ready\n File Attached". If it
			// already mentions "File", it is only rewritten after a file pick.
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
			// No URLs found, so "[]" is stored, which isValid reads as no attachment.
			data = "[]";
		}
		  // Validates right away so the label error and toasts update. The returned flag is not
		  // used here.
		  isValid();

	}

	/**
	 * For [{"url":"a.mp4"},{"url":"a.mp4"},{"url":"b.mp4"}] this fills [a.mp4, b.mp4] and leaves
	 * stringUri at b.mp4. Objects without "url" are skipped. On a parse error, URLs gathered so
	 * far stay in the list and the error is only logged in debug builds.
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

				Log.e("ImageControl",
						"FormButton : getUrlListFormData: " + e.toString());
		}
	}

	/**
	 * Writes a different shape from the one setValue reads. For example, [a.mp4] becomes
	 * {"FILEUPLOAD":[{"FileUrl":"a.mp4","Caption":""}]}. It returns "" if JSON building throws.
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
	 * Formats the elapsed time as h:m:s without zero padding, and hours wrap at 24. A difference
	 * of 3,725,000 ms gives "1:2:5".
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
		// Requires setValue to have run first so data is set. A field that is not required is
		// always valid.
		boolean isFieldValid = false;
		if (this.isRequired()) {
			// Covers both an empty value and the "[]" stored when no URL was found. Two toasts are
			// shown, plus the error on the label.
			if (data.equalsIgnoreCase("") || data.equals("[]")) { 
				Toast.makeText(mContext.getApplicationContext(),
						"No File attached", Toast.LENGTH_SHORT).show();
				videoControlLabel.setError(getDisplayText() + " Required");
				Toast.makeText(mContext, getDisplayText() + " Required",
						Toast.LENGTH_SHORT).show();
			} else if (!data.contains(".mp4")) {
				videoControlLabel.setError(getDisplayText() + " Required");
				Toast.makeText(mContext, getDisplayText() + " Required",Toast.LENGTH_SHORT).show();
			} else {
				videoControlLabel.setError(null);
				isFieldValid = true;

			}
		} else {
			isFieldValid = true;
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
