/*
 * Form control for attaching files: a gallery lists the attached file URLs, and two labels ask the
 * host to start an upload by broadcasting OPEN_UPLOAD_ACTIVITY with the control name and a
 * "camera" or "files" type, but only when checkLimit allows another file. The value moves between
 * two JSON shapes: setValue takes {"FILEUPLOAD":[{"FileUrl":…}]}, refineValue reduces it to
 * [{"url":…}], getUrlListFromData merges those URLs into the gallery's list, and makeData rebuilds
 * the FILEUPLOAD form that getValue returns. Tapping a gallery item and confirming broadcasts
 * DELETE_SELECTED_IMAGE with its URL, then drops it from the list and the value. The remaining
 * helpers find files by name prefix in a Mobiliteam folder on external storage and decode
 * downsampled bitmaps for tiles.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.util.AppConf;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormButton extends FormWidget {


	private View.OnClickListener l;

	private Button button;

	private TextView lblcount;

	private String description;


	private String data;

	private Context mContext;

	private TextView control_lable;

	/**
	 * Action of the upload-request broadcasts; a receiver must register for this exact string to
	 * see camera or file requests.
	 */
	private String OPEN_UPLOAD_ACTIVITY = "OPEN_UPLOAD_ACTIVITY";

	private final String sdCard = Environment.getExternalStorageDirectory()

			.getAbsolutePath();

	/**
	 * Raw limit text as given to setLimit; checkLimit parses it on every tap and may replace it
	 * with "1".
	 */
	private String limit;

	private int intlimit;

	@SuppressWarnings("unused")

	private File HOME_DIR;

	@SuppressWarnings("unused")

	private List<String> allfiles;

	/**
	 * Attached URLs in gallery order; the adapter holds this same list, so it must be changed in
	 * place and followed by notifyDataSetChanged.
	 */
	private List<String> filename;

	private TextView txtDescription;

	Gallery gallery;

	Gadapter adapter;


	List<String> filelist;

	LinearLayout ll;

	LinearLayout SubLayout;

	LinearLayout MainLayout;

	HorizontalScrollView sv;

	private String TAG = "FormButton";

	/**
	 * Public so that receivers can register for the removal broadcast sent from the gallery's
	 * confirm dialog.
	 */
	public static final String DELETE_SELECTED_IMAGE = "DELETE_SELECTED_IMAGE";


	ColorStateList defaultTextColor;

	ListView listView;

	GridView gv;


	public FormButton(Context context, String lable) {


		super(context, lable);


		limit = "";

		intlimit = 0;

		description = "";

		filelist = new ArrayList<String>();

		if (AppConf.DEBUG) {
			Log.i("ButtonCreate ", "Inside FormButton: " + lable);
		}

		data = "";


		mContext = context;


		setOnClickListenernative(l);


		LayoutInflater inflater = (LayoutInflater) mContext

				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		// Inflated without a parent and attached to _layout only at the end of the constructor.
		MainLayout = (LinearLayout) inflater.inflate(R.layout.image_control,

				null);


		TextView lblcamera = (TextView) MainLayout

				.findViewById(R.id.imagecontrol_lblcamera);

		TextView lblfiles = (TextView) MainLayout

				.findViewById(R.id.imagecontrol_lblfileselect);


		control_lable = (TextView) MainLayout

				.findViewById(R.id.imagecontrol_lblcontrol);

		control_lable.setText(getDisplayText());

		control_lable.setTypeface(null, Typeface.BOLD);


		// //////////Description///////////////

		txtDescription = new TextView(context);

		txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		txtDescription.setLayoutParams(FormCreator.defaultLayoutParams);

		txtDescription.setTypeface(null, Typeface.ITALIC);


		gallery = (Gallery) MainLayout

				.findViewById(R.id.image_control_listview);


		filename = new ArrayList<String>();


		// The adapter and the value code share filename, so a change made through either one shows
		// up in the other.
		adapter = new Gadapter(mContext, filename);

		gallery.setAdapter(adapter);

		gallery.setSpacing(5);

		gallery.setSelection(1);


		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override

			public void onItemClick(AdapterView<?> parent, View view,

					final int position, long id) {

				if (filename != null) {

					// position is final so that the Yes handler acts on the item that was tapped,
					// even after the dialog has been open for a while.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(

							mContext);

					// Setting Dialog Message

					alertDialog.setMessage("Remove File?");


					alertDialog.setPositiveButton("Yes",

							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,

										int which) {

									String controlname = getControlName();

									Intent broadcastIntent = new Intent();

									broadcastIntent.putExtra("control_name",

											controlname);

									// The URL must be read before the removal below; after
									// remove(position) this index refers to the next entry or is
									// out of range.
									broadcastIntent.putExtra("value",

											filename.get(position).toString());

									broadcastIntent

											.setAction(DELETE_SELECTED_IMAGE);

									mContext.sendBroadcast(broadcastIntent);

									filename.remove(position);

									adapter.notifyDataSetChanged();

									// The value follows the list, as setValue builds it.
									data = filename.size() > 0 ? makeData() : "[]";


								}

							});

					alertDialog.setNegativeButton("No",

							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,

										int which) {

									dialog.dismiss();


								}

							});


					// Showing Alert Message

					alertDialog.create().show();

				}


			}

		});


		lblcamera.setOnClickListener(new View.OnClickListener() {


			@Override

			public void onClick(View v) {


				// Fire that second activity

				Intent broadcastIntent = new Intent();

				broadcastIntent.putExtra("control_name", getControlName());

				broadcastIntent.putExtra("type", "camera");

				broadcastIntent.setAction(OPEN_UPLOAD_ACTIVITY);

				// When no limit has been set, checkLimit sets it to "1" and lets this first tap
				// through.
				if (checkLimit()) {

					mContext.sendBroadcast(broadcastIntent);

				}

			}


		});


		lblfiles.setOnClickListener(new View.OnClickListener() {


			@Override

			public void onClick(View v) {


				// Fire that second activity

				Intent broadcastIntent = new Intent();

				broadcastIntent.putExtra("control_name", getControlName());

				broadcastIntent.putExtra("type", "files");

				broadcastIntent.setAction(OPEN_UPLOAD_ACTIVITY);

				if (checkLimit()) {

					mContext.sendBroadcast(broadcastIntent);

				}

			}

		});


		_layout.addView(MainLayout);

	}


	/**
	 * Returns whether one more file may be added. A blank, "null" or non-numeric limit is replaced
	 * by "1" and the method returns true without counting, so limit 1 applies from the next call
	 * on. For limit "3" with three URLs, 3 <= 3 shows the toast and returns false; with two URLs
	 * it returns true. A digit string beyond int range makes parseInt throw NumberFormatException
	 * out of this method.
	 */
	public final boolean checkLimit() {

		boolean returnValue = true;

		if (limit.equals("") || limit.equalsIgnoreCase("null")

				|| !(limit.matches("\\d+"))) {

			setLimit("1");

		} else {

			intlimit = Integer.parseInt(limit);

			// a limit of 0 means unlimited
			if (intlimit > 0 && intlimit <= filename.size()) {

				Toast.makeText(mContext,

						"You can select maximum " + intlimit + " image.",

						Toast.LENGTH_SHORT).show();

				returnValue = false;

			}

		}

		return returnValue;

	}


	@Override

	public String getValue() {


		return data;

	}


	@Override

	public String getDefaultValue() {


		return "";

	}


	public void setOnClickListenernative(View.OnClickListener l) {

		this.l = l;

	}


	/**

	 * Put the count value

	 * 

	 * @param count

	 */

	public void setCount(int count) {

		Count = count;

		// This control's layout has no count label.
		if (lblcount != null)
			lblcount.setText(Count + " done.");

	}


	private int Count = 0;


	@Override

	public void requestFocus() {


	}


	@Override

	public void removeFocus() {


	}


	/**
	 * Blank or "null" text is only stored. Any other text is shown in txtDescription, and that
	 * same view is added to _layout on each such call, so this is meant to run once with text.
	 */
	@Override

	public void setDescription(String value) {

		description = value;

		if (!description.equals("") && !description.equals("null")) {

			txtDescription.setText(value);

			_layout.addView(txtDescription);

		}

	}


	@Override

	public String getDescription() {


		return description;

	}


	/**
	 * Only a required control can fail. Empty data, or "[]" as written by setValue or the removal
	 * handler when the list is empty, puts an error on the label, shows a toast and returns false.
	 */
	@Override

	public boolean isValid() {


		boolean valid = true;


		if (isRequired()) {

			if (data.equalsIgnoreCase("") || data.equals("[]")) {

				control_lable.setError("No file attached");

				Toast.makeText(mContext, getDisplayText() + " Required",

						Toast.LENGTH_SHORT).show();

				valid = false;

			}

		}


		return valid;


	}


	/**
	 * Merges rather than replaces: URLs already in filename stay, and only new ones are added. For
	 * example, filename [a.jpg] plus input holding a.jpg and b.jpg gives [a.jpg, b.jpg], and data
	 * becomes a FILEUPLOAD object with both, each with an empty Caption; an empty list gives "[]".
	 */
	@Override

	public void setValue(String value) {


		data = this.refineValue(value);


		getUrlListFromData(data, filename);

		adapter.notifyDataSetChanged();

		if (filename.size() > 0) {

			data = makeData();

		} else {

			data = "[]";

		}


	}


	/**
	 * For example, {"FILEUPLOAD":[{"FileUrl":"a.jpg","Caption":""}]} becomes [{"url":"a.jpg"}],
	 * and entries without FileUrl are dropped. Input without the FILEUPLOAD key, or input that
	 * fails to parse, is returned unchanged because the exception is swallowed.
	 */
	public String refineValue(String value) {

		String results = value;

		JSONArray resultjson = new JSONArray();

		try {

			if (value.contains("FILEUPLOAD")) {

				JSONObject json = new JSONObject(value);

				if (json.has("FILEUPLOAD")) {

					JSONArray jarray = json.getJSONArray("FILEUPLOAD");

					for (int i = 0; i < jarray.length(); i++) {

						JSONObject jobj = jarray.getJSONObject(i);

						if (jobj.has("FileUrl")) {

							JSONObject resjson = new JSONObject();

							String url = jobj.getString("FileUrl");

							resjson.put("url", url);

							resultjson.put(resjson);

						}

					}

					results = resultjson.toString();

				}

			}

		} catch (Exception e) {


		}

		return results;

	}


	/**
	 * The parameters shadow the fields, and the list passed in is appended to in place, skipping
	 * URLs it already holds. An empty string does nothing. On a parse error, URLs added before the
	 * failure remain, and the error is logged only in debug builds.
	 */
	public void getUrlListFromData(String data, List<String> filename) {

		if (!data.equals("")) {

			try {

				JSONArray jarray = new JSONArray(data);

				for (int i = 0; i < jarray.length(); i++) {

					JSONObject json = jarray.getJSONObject(i);

					if (json.has("url")) {

						String url = json.getString("url");

						if (!filename.contains(url)) {

							filename.add(url);

						}

					}

				}

			} catch (Exception e) {

				if (AppConf.DEBUG)

					Log.e("ImageControl",

							"FormButton : getUrlListFormData: " + e.toString());

			}

		}

	}


	/**
	 * Builds the inverse of refineValue's shape from the whole of filename, with an empty Caption
	 * for each entry; returns "" if building the JSON throws.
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

		} catch (Exception e) {

			if (AppConf.DEBUG)

				Log.e("ImageControl", "FormButton/makedata()" + e.toString());

		}

		return result;

	}


	/**
	 * Clears filename and stores in allfiles the single folder entry that matches each quoted
	 * token by prefix; a token that matches no name, or several names, adds nothing.
	 */
	public void processData(String data) {


		HOME_DIR = new File(sdCard, "/" + "Mobiliteam" + "");

		if (!HOME_DIR.exists()) {

			if (!HOME_DIR.mkdirs()) {

				if (AppConf.DEBUG) {

					Log.i(TAG, "Directory Created");

				}

			}

		}


		allfiles = new ArrayList<String>();

		// Emptied in place, as the gallery's adapter holds this list.
		filename.clear();


		int i, ii;

		i = data.indexOf("[");

		ii = data.indexOf("]");

		// Takes the text between the first "[" and the first "]" and splits it on commas. For
		// example, ["a","b"] gives "a" and "b" once the quotes are stripped. If "]" is missing, ii
		// is -1 and substring throws.
		String[] dataArr = data.substring(i + 1, ii).split(",");


		for (i = 0; i < dataArr.length; i++) {

			String s = dataArr[i].replaceAll("^\"|\"$", "");

			String[] file = search(s);

			if (file != null && file.length > 0 && file.length < 2) {

				allfiles.add(file[0]);

			}

		}


	}


	/**
	 * Returns the names in the Mobiliteam folder that start with s, or null when that path is not
	 * a readable directory, as File.list does.
	 */
	public String[] search(String s) {


		File fdir = new File(sdCard, "/" + "Mobiliteam" + "");

		FilenameFilter filter = new FilenameFilter() {

			@Override

			public boolean accept(File dir, String name) {

				return name.startsWith(s.toString());

			}

		};


		String[] children = fdir.list(filter);

		return children;


	}


	public void creatDIR() {

		HOME_DIR = new File(sdCard, "/" + "Mobiliteam" + "");

		if (!HOME_DIR.exists()) {

			if (!HOME_DIR.mkdirs()) {

				if (AppConf.DEBUG) {

					Log.i(TAG, "Directory Created");

				}

			}

		}

	}


	/**
	 * Decodes the file downsampled for a 1500x150 target and shows it centre-cropped in a tile 250
	 * pixels high; when sv is null the tile is built but not added anywhere.
	 */
	public void makeTile(String fileString) {

		ImageView img = new ImageView(context);

		final Bitmap bm = Shrink(fileString, 1500, 150);

		img.setImageBitmap(bm);

		img.setScaleType(ImageView.ScaleType.CENTER_CROP);

		img.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,

				250));

		// This control's layout has no tile strip.
		if (sv != null)
			sv.addView(img);

	}


	/**
	 * Decodes twice: the first pass only fills outWidth and outHeight, and the second decodes
	 * pixels at the sample size chosen by calcSize. Returns null when the file cannot be decoded.
	 */
	public static Bitmap Shrink(String file, int width, int height) {

		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(file, options);

		options.inSampleSize = calcSize(options, width, height);

		options.inJustDecodeBounds = false;

		Bitmap bmp = BitmapFactory.decodeFile(file, options);

		return bmp;


	}


	/**
	 * Scales by the shorter side. A 4000x3000 landscape image with target 1500x150 gives
	 * round(3000/150) = 20. A 1000x2000 portrait image gives round(1000/1500) = 1. A 600x800 image
	 * gives round(600/1500) = 0, which BitmapFactory treats as 1. An image within both bounds
	 * keeps 1.
	 */
	public static int calcSize(BitmapFactory.Options options, int width,

			int height) {

		int inSampleSizeReal = 1;

		int uHeight = options.outHeight;

		int uWidth = options.outWidth;

		if (uHeight > height || uWidth > width) {

			if (uWidth > uHeight) {

				inSampleSizeReal = Math.round((float) uHeight / (float) height);

			} else {

				inSampleSizeReal = Math.round((float) uWidth / (float) width);

			}

		}

		return inSampleSizeReal;

	}

	/**
	 * Stores the text only in this class's field, which is where checkLimit reads it.
	 */
	@Override

	public void setLimit(String limit) {

		this.limit = limit;

	}

	@Override

	public String getLimit() {

		return super.getLimit();

	}

}
