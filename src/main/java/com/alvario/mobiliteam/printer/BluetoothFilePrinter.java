/*
 * Prints a stored form on a Bluetooth printer by writing raw command bytes to a socket kept in
 * static fields. On creation it reads the form from the intent and, with no socket, opens
 * BTWrapperActivity. When that returns a socket, PrinterTask runs prepareFormDataForPrinting on a
 * background thread. That method checks printer status, walks the PrintLayout elements of the
 * form's schema, fills each label's tokens from the form data and groups the labels into rows sent
 * by printData. Every text send starts with a style command built from FontStyleVal, which the
 * font setters change bit by bit; images are turned into a raster array and sent through
 * BTPrnImage.
 */
package com.alvario.mobiliteam.printer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.exception.DataConversionException;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;
import com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormWidgetFactory;
import com.alvario.mobiliteam.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mmsl.GetPrintableImage.GetPrintableImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothFilePrinter extends Activity {

	protected static String TAG = "BluetoothFilePrinter";
	/**
	 * Values compared with each PrintElement type: labels print text, lines print a dash
	 * separator, and images are matched but send nothing.
	 */
	private static String LABEL = "label";
	private static String LINE = "line";
	private static String IMAGE = "image";

	/**
	 * These are shared by every instance of this activity. A null socket means no connection yet
	 * and leads to BTWrapperActivity with request code REQUEST_CONNECT_BT.
	 */
	protected static BluetoothSocket mbtSocket;
	protected static OutputStream mbtOutputStream;
	protected static InputStream mbtInputStream;

	/**
	 * Raster of the last converted image, held as ints; only the low byte of each entry is ever
	 * sent.
	 */
	int[] prnRasterImg;
	int[] image_arr;
	/**
	 * Print height and width reported by GetPrintableImage for prnRasterImg; BTPrnImage puts them
	 * in its header.
	 */
	int image_height;
	int image_width;
	/**
	 * Set when an image is waiting for a connection, so the REQUEST_CONNECT_BT result prints that
	 * image instead of starting PrinterTask.
	 */
	private boolean PrintImage = false;
	/**
	 * Style byte sent as the third byte of every text command. The setters below each set or clear
	 * one bit (8, 16, 32 or 128), and the font setters write the two low bits.
	 */
	byte FontStyleVal;
	/**
	 * Chooses which fixed sequence senddatatodevice writes, from 0 to 5; any other value writes
	 * nothing.
	 */
	int mPrintType = 0;
	int LINE_WIDTH = 48;

	protected DatabaseHandler databaseHandler;
	protected FormDb formDb;
	protected FormSchemaDb formSchemaDb;

	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		databaseHandler = new DatabaseHandler(getBaseContext());
		// The form to print arrives as a serializable extra; prepareFormDataForPrinting and
		// printLabel both read it later.
		formDb = (FormDb) getIntent().getSerializableExtra("formdb");
		StartBluetoothConnection();
	}

	/**
	 * Copies each byte of the asset into one int, with the array sized by available() when the
	 * asset is opened; any failure returns null rather than a partial array.
	 */
	private int[] GetMonalisaImage() {
		int result[];
		try {
			InputStream stream = getAssets().open("monalisa.txt");
			int size = stream.available();
			result = new int[size];
			for (int i = 0; i < result.length; i++) {
				result[i] = stream.read();
			}
		} catch (Exception ex) {
			result = null;

		}
		return result;
	}

	private int[] Readcsv() {
		int MonalisaImage[];
		InputStream inputStream;
		int size;
		try {
			inputStream = getAssets().open("monalisa.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(
					inputStream));
			String line;
			// Fixed capacity. Fewer values leave trailing zeros; a 14927th value throws, the inner
			// catch ends parsing, and the values read so far are still returned.
			size = 14926;
			MonalisaImage = new int[size];
			int cnt = 0;
			try {
				while ((line = br.readLine()) != null) {
					String[] RowData = line.split(",");
					for (int i = 0; i < RowData.length; i++, cnt++) {
						// Each comma-separated token is read as hexadecimal after "0x" and spaces
						// are removed, so " 0x1F" gives 31. A token that still fails to parse
						// stops the whole read.
						MonalisaImage[cnt] = Integer.parseInt(RowData[i]
								.replace("0x", "").replace(" ", ""), 16);
					}
				}
			} catch (Exception ex) {
				if (AppConf.DEBUG)
					ex.printStackTrace();

			} finally {
				try {
					inputStream.close();
				} catch (IOException ex) {
				}
			}
		} catch (Exception ex) {
			// Reached only when the asset cannot be opened; a parse failure is handled by the
			// inner catch.
			MonalisaImage = null;
		}
		return MonalisaImage;
	}

	/**
	 * With no shared socket, hands the connection to BTWrapperActivity, and work continues in
	 * onActivityResult. With a socket already open, it only refreshes the shared streams and
	 * starts no printing.
	 */
	protected void StartBluetoothConnection() {
		if (mbtSocket == null) {
			Intent BTIntent = new Intent(getApplicationContext(),
					BTWrapperActivity.class);
			BTIntent.putExtra("forDeviceSetup", false);
			this.startActivityForResult(BTIntent, BTWrapperActivity.REQUEST_CONNECT_BT);
		} else {
			OutputStream mmOutputStream = null;
			try {
				mmOutputStream = mbtSocket.getOutputStream();
				mbtInputStream = mbtSocket.getInputStream();
			} catch (IOException e) {
				if (AppConf.DEBUG)
					e.printStackTrace();
			}
			// Assigned even when getOutputStream threw, so the shared stream is null in that case.
			mbtOutputStream = mmOutputStream;
		}

	}

	/**
	 * Writes one fixed sequence chosen by mPrintType. Each branch re-reads the socket streams
	 * first, so mbtSocket must be non-null.
	 */
	private void senddatatodevice() {
		try {
			mbtOutputStream = mbtSocket.getOutputStream();
			mbtInputStream = mbtSocket.getInputStream();

			switch (mPrintType) {
			case 0:
				byte[] Command = new byte[3];
				Command[0] = 0x1B;
				Command[1] = 0x21;
				// The third byte carries the current style bits, so the form's raw data prints in
				// whatever style the setters last left.
				Command[2] = FontStyleVal;
				mbtOutputStream.write(Command);
				mbtOutputStream.write(formDb.getData().getBytes());
				mbtOutputStream.write(0x0D);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.flush();
				break;
			case 1:
				Command = new byte[3];
				Command[0] = 0x1D;
				Command[1] = 0x28;
				Command[2] = 0x41;
				mbtOutputStream.write(Command);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.flush();
				break;
			case 2:
				// Only two of the three bytes are set; the third goes out as zero.
				byte[] autooffCommand = new byte[3];
				autooffCommand[0] = 0x1B;
				autooffCommand[1] = 0x41;
				mbtOutputStream.write(autooffCommand);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.flush();
				break;
			case 3:
				byte[] SetBarCode = new byte[19];
				SetBarCode[0] = 0x1B;
				SetBarCode[1] = 0x39;

				SetBarCode[2] = 0x04;
				SetBarCode[3] = '0';
				SetBarCode[4] = '1';
				SetBarCode[5] = '2';
				SetBarCode[6] = '3';
				SetBarCode[7] = '4';
				SetBarCode[8] = '5';
				SetBarCode[9] = '6';
				SetBarCode[10] = '7';
				SetBarCode[11] = '8';
				SetBarCode[12] = '9';
				SetBarCode[13] = '0';
				SetBarCode[14] = '1';
				SetBarCode[15] = 0x0A;
				SetBarCode[16] = 0x0A;
				SetBarCode[17] = 0x0A;
				SetBarCode[18] = 0x0A;

				mbtOutputStream.write(SetBarCode);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.flush();
				break;
			case 4:
				// Each raster int is narrowed to its low byte, so values above 255 wrap.
				byte[] prnval = new byte[prnRasterImg.length];
				for (int i = 0; i < prnval.length; i++)
					prnval[i] = (byte) prnRasterImg[i];
				mbtOutputStream.write(prnval);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.write(0x0D);
				mbtOutputStream.flush();
				break;
			case 5:
				byte statcmd[] = new byte[2];
				statcmd[0] = 0x1b;
				statcmd[1] = 0x76;
				mbtOutputStream.write(statcmd);
				mbtOutputStream.flush();
				// Blocks until the printer answers with one byte. read() gives 0 to 255, or -1 at
				// end of stream; -1 matches no case and shows nothing. A duration of 0 equals
				// Toast.LENGTH_SHORT.
				int data = mbtInputStream.read();
				switch (data) {
				case (byte) 0x41:
					Toast.makeText(getApplicationContext(), "Out of paper", 0)
							.show();
					break;
				case (byte) 0x42:
					Toast.makeText(getApplicationContext(), "Platen is open", 0)
							.show();
					break;
				case (byte) 0x48:
					Toast.makeText(getApplicationContext(),
							"Head temperature high", 0).show();
					break;
				case (byte) 0x50:
					Toast.makeText(getApplicationContext(), "Head temperature low",
							0).show();
					break;
				case (byte) 0x60:
					Toast.makeText(getApplicationContext(), "Improper voltage", 0)
							.show();
					break;
				case 0x80:
					Toast.makeText(getApplicationContext(),
							"Indication for successful print", 0).show();
					break;
				}
				break;
			}
		} catch (IOException e) {
			if (AppConf.DEBUG)
				e.printStackTrace();
		}
	}

	// Font Setting functions
	private void setBold(boolean isBold) {
		if (isBold) {
			// Bit value 8; the mask 0xF7 clears only that bit and keeps the rest of FontStyleVal.
			FontStyleVal |= 8;
		} else {
			FontStyleVal &= 0xF7;
		}
	}

	private void setUnderline(boolean isUnderline) {
		if (isUnderline) {
			// Bit value 128. Because FontStyleVal is a byte, setting this bit makes it negative,
			// but the same byte still goes out.
			FontStyleVal |= 128;
		} else {
			FontStyleVal &= 0x7f;
		}
	}

	private void setDoubleHeight(boolean isDoubleHeight) {
		if (isDoubleHeight) {
			// Bit value 16, cleared with 0xEF.
			FontStyleVal |= 16;
		} else {
			FontStyleVal &= 0xef;
		}
	}

	private void setDoubleWidth(boolean isDoubleWidth) {
		if (isDoubleWidth) {
			// Bit value 32, cleared with 0xDF.
			FontStyleVal |= 32;
		} else {
			FontStyleVal &= 0xdf;
		}
	}

	private void setFont9x24(boolean is9x24) {
		if (is9x24) {
			// The font faces share the two low bits. Masking with 0xFC clears them, then 2 selects
			// this face; passing false leaves FontStyleVal unchanged.
			FontStyleVal &= 0xFC;
			FontStyleVal |= 2;
		}
	}

	private void setFont12x24(boolean is12x24) {
		if (is12x24) {
			FontStyleVal &= 0xFC;
			// OR with 0 adds nothing, so this face is the one with both low bits clear.
			FontStyleVal |= 0;
		}

	}

	private void setFont16x24(boolean is16x24) {
		if (is16x24) {
			FontStyleVal &= 0xFC;
			// Sets the low bits to 1 for this face.
			FontStyleVal |= 1;
		}
	}

	/**
	 * This runs on PrinterTask's background thread. It returns a status message to abort;
	 * otherwise it returns "", including when an exception cut printing short. The form is marked
	 * printed only after every layout element has been sent; a line that could not be sent
	 * returns "Print failed" instead.
	 */
	private String prepareFormDataForPrinting() {

		try {
			// Cleared first because printData and printDataWithoutLineFeed only ever set it.
			sendFailed = false;

			// check printer current state
			String result = checkPrinterState();
			// Only a listed fault stops printing. An unlisted status byte or a failed check gives
			// "", and printing goes on.
			if (!result.equals("")
					&& !result.equals("Indication for successful print"))
				return result;

			formId = formDb.getFormId();
			id = formDb.getId();

			formSchemaDb = databaseHandler.getFormSchema(formId);

			String schemaData = formSchemaDb.getData();
			// The schema must contain meta.PrintLayout.elements. A missing level throws into the
			// catch below, which sends nothing more and returns "".
			JSONObject schemaJSONObj = new JSONObject(schemaData);

			// get array of elements from printlayout
			JSONArray elements = schemaJSONObj.getJSONObject("meta")
					.getJSONObject("PrintLayout").getJSONArray("elements");

			// iterate over elements to check element type
			for (int i = 0; i < elements.length(); i++) {
				JSONObject element = elements.getJSONObject(i);

				// A PrintElement with a missing key keeps null fields. If its type is null, the
				// equals call below throws and ends the loop through the outer catch.
				PrintElement printElement = new PrintElement(element);

				String type = printElement.getType();

				if (type.equals(LABEL)) {
					// The row buffer and its width are passed in, and printLabel writes the
					// updated values back to these same fields.
					printLabel(printElement, this.columns, this.totalWidth);
				} else if (type.equals(LINE)) {
					// The separator goes out without the trailing 0x0D that printData adds.
					printDataWithoutLineFeed("--------------------------------");
				} else if (type.equals(IMAGE)) {

				}
			}

			// a last row narrower than 12 is printed as it is
			if (!this.columns.equals("")) {
				printData(this.columns);
				this.columns = "";
				this.totalWidth = 0;
			}
			// Any failed send, separators included, keeps the form from being marked printed, so
			// it can be printed again.
			if (sendFailed)
				return "Print failed";

			// mark form as printed in db
			formDb.setFormPrinted(true);
			databaseHandler.updateForm(formDb);
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e("" + TAG + " prepareFormDataForPrinting", e.toString());
		}
		// Success and caught exceptions both return "", so PrinterTask shows no message in either
		// case.
		return "";
	}

	/**
	 * Sends a status request and maps the single reply byte to a message. Any other byte, end of
	 * stream or exception gives "".
	 */
	private String checkPrinterState() {
		try {
			mbtOutputStream = mbtSocket.getOutputStream();
			mbtInputStream = mbtSocket.getInputStream();

			byte statcmd[] = new byte[2];
			statcmd[0] = 0x1b;
			statcmd[1] = 0x76;
			mbtOutputStream.write(statcmd);
			mbtOutputStream.flush();
			int data = mbtInputStream.read();
			// A reused pool thread already has its looper.
			if (Looper.myLooper() == null)
				Looper.prepare();
			switch (data) {
			case (byte) 0x41:
				return "Out of paper";
			case (byte) 0x42:
				return "Platen is open";
			case (byte) 0x48:
				return "Head temperature high";
			case (byte) 0x50:
				return "Head temperature low";
			case (byte) 0x60:
				return "Improper voltage";
			// Matched as the int 128, which is what read() returns for that byte.
			case 0x80:
				return "Indication for successful print";
			}
		} catch (Exception ex) {
			if (AppConf.DEBUG)
				Log.e("" + TAG + " checkPrinterState", ex.toString());

		}
		return "";
	}

	private int id;
	private int formId;
	/**
	 * Maps a control name to its file URLs. parseFilename fills it for FILEUPLOAD values, and an
	 * entry is null when the URL list could not be read.
	 */
	protected HashMap<String, List<String>> MediaMap;
	private static final int Camera_Code = 0;
	private static final int Gallery_Code = 1;
	/**
	 * Set while building subform labels and read later by getTitleDescription, so each title uses
	 * the most recently seen formType.
	 */
	protected String subformId = "";
	/**
	 * String form of the hidden controls. parseSchema and parseData test keys with contains, so a
	 * key that is a substring of any hidden entry is skipped too.
	 */
	protected String hiddencntrls = "";
	protected JSONArray hiddenComtrols;

	/**
	 * Prints the whole form in schema priority order rather than by PrintLayout: a title, then one
	 * "label : value" line per visible control, then any attached images. It rebuilds headerMap,
	 * priorityMap, Keys, values and MediaMap before the print loop.
	 */
	@SuppressWarnings({ "unused", "deprecation" })
	private void generateFormDataForPrinting() {

		try {

			formId = formDb.getFormId();
			id = formDb.getId();

			formSchemaDb = databaseHandler.getFormSchema(formId);

			hiddenComtrols = formDb.getHiddenControls();
			hiddencntrls = hiddenComtrols.toString();

			String title = formDb.getName();

			// The separator is sent bold and double height. The underline and double width set
			// next add to these bits, so the title prints with all four.
			setBold(true);
			setDoubleHeight(true);
			printDataWithoutLineFeed("--------------------------------");

			setUnderline(true);
			setDoubleWidth(true);

			printData(title);

			// All four bits are cleared so the field lines print plain.
			setBold(false);
			setUnderline(false);
			setDoubleHeight(false);
			setDoubleWidth(false);

			String data = formDb.getData();
			JSONObject jb = new JSONObject(data);

			String schemadata = formSchemaDb.getData();

			JSONObject jbshcema = new JSONObject(schemadata);

			if (AppConf.DEBUG)
				Log.d("form", "Form data JSON = " + jb.toString()
						+ " Form schema JSON = " + jbshcema.toString());

			parseSchema(jbshcema);

			// Fresh lists are needed because parseData only appends. MediaMap must exist before
			// parseData, because parseFilename writes to it.
			Keys = new ArrayList<String>();
			values = new ArrayList<String>();
			MediaMap = new HashMap<String, List<String>>();

			parseData(jb);

			String val = "";
			String name = "";
			
			HashMap<String, String> dataMap = new HashMap<String, String>();

			// Builds dataMap from the parallel Keys and values lists, replacing a subform
			// reference with a count and a list of titles.
			for (int y = 0; y < Keys.size(); y++) {

				// A one-entry object per key, used only to test for formType and SUBFORMDATA.
				JSONObject obj = new JSONObject();
				try {
					obj.put(Keys.get(y), values.get(y));

				} catch (Exception e) {
					if (AppConf.DEBUG)
						Log.e("SUBFORM",
								"FormDetailFragment/oncreateView" + e.toString());
				}

				name = "";

				// True only when the key itself is "formType"; the subform schema's name then
				// becomes the label name.
				if (obj.has("formType")) {
					subformId = obj.getString("formType");
					FormSchemaDb db = databaseHandler.getFormSchema(Integer
							.parseInt(subformId));

					name = db.getName();
				}
				String subform = obj.toString();
				// Matches SUBFORMDATA anywhere in the key or value text.
				if (subform.contains("SUBFORMDATA")) {
					JSONObject json = new JSONObject(values.get(y));
					if (json.has("formType")) {
						subformId = json.getString("formType");
						FormSchemaDb db = databaseHandler.getFormSchema(Integer
								.parseInt(subformId));

						name = db.getName();
					}
					val = "";

					JSONArray array = json.getJSONArray("SUBFORMDATA");

					int length = array.length();

					for (int i = 0; i < length; i++) {
						String s = (String) array.get(i);
						String formID = array.getString(i);
						String fdata = "";
						
						// Splits on dots and takes the second part as the subform id, so "x.42"
						// looks up "42". An entry with no dot adds no title but still counts in
						// the total.
						String[] split = formID.split("\\.");

						if (split.length > 1) {
							formID = split[1];
							String formdata = databaseHandler
									.getSubForm(formID);
							JSONObject o = new JSONObject(formdata);
							// getTitleDescription reads subformId, so that field must already hold
							// this subform's formType.
							String titleName = getTitleDescription(o);

							fdata = "\n" + titleName;

							val = val + fdata;
						}
					}
					
					// For example, two entries under the name "Visit" give "2 Visit form(s)
					// submitted", followed by each title on its own line.
					String label = "" + length + " " + name
							+ " form(s) submitted " + getValue(val);
					dataMap.put(Keys.get(y), label);

				} else {
					dataMap.put(Keys.get(y), values.get(y));
				}
			}

			// Ascending sort, so priority 1 prints before priority 2.
			Collections.sort(priorityList);

			for (Integer i : priorityList) {

				List<String> list = priorityMap.get("" + i);

				for (String control : list) {
					String uiValue = "";
					String uiLabel = "";
					uiLabel = headerMap.get(control);

					// plainText controls and media controls get no text line; media controls print
					// through printImage below.
					if (control != null && !control.contains("plainText")
							&& !MediaMap.containsKey(control)) {
						uiValue = dataMap.get(control);

						printData(uiLabel + " : " + uiValue);

					}
					if (MediaMap.containsKey(control)) {

						List<String> list1 = MediaMap.get(control);
						if (list1 != null) {
							Iterator<String> iterator = list1.iterator();

							int imgLabel = 0;
							while (iterator.hasNext()) {
								Bitmap bm = null;

								String image = iterator.next();
								// Shrinks each file to fit within 1500 by 150 before conversion.
								// Only the first image of a control carries the label; later ones
								// get an empty label.
								bm = Shrink(image, 1500, 150);

								if (imgLabel != 0) {
									uiLabel = "";
								}

								printImage(uiLabel, bm);
								imgLabel++;
							}
						}
					}

				}
			}
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e("" + TAG + " generateFormDataforPrinting ", e.toString());

		}

	}

	protected HashMap<String, String> headerMap;
	protected HashMap<String, List<String>> priorityMap;
	protected List<Integer> priorityList;

	/**
	 * Reads every top-level schema entry as a control object; an entry that is not an object
	 * throws to the caller. Each control with a control name is filed under its priority text, and
	 * priorityList keeps each distinct priority once, as an int. For example, priorities "2", "1",
	 * "2" give priorityList [2, 1], and priorityMap holds two names under "2" and one under "1".
	 */
	protected void parseSchema(JSONObject jbshcema) throws JSONException {

		priorityMap = new HashMap<String, List<String>>();
		priorityList = new ArrayList<Integer>();
		headerMap = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		Iterator<String> itr = jbshcema.keys();

		while (itr.hasNext()) {
			JSONObject control = jbshcema.getJSONObject(itr.next());

			if (control.has(FormWidgetFactory.SCHEMA_KEY_CONTROLNAME)) {
				String key = control
						.getString(FormWidgetFactory.SCHEMA_KEY_CONTROLNAME);

				String value = control
						.getString(FormWidgetFactory.SCHEMA_KEY_NAME);

				String priority = control
						.getString(FormWidgetFactory.SCHEMA_KEY_PRIORITY);

				// Hidden controls get no header but still get a priority slot.
				if (!hiddencntrls.contains(key))
					headerMap.put(key, value);

				// The map is looked up later with "" + i, so a priority is found again only if it
				// is written as a plain integer such as "2".
				if (priorityMap.containsKey(priority)) {
					priorityMap.get(priority).add(key);
				} else {
					List<String> list = new ArrayList<String>();
					list.add(key);
					priorityMap.put(priority, list);
				}
				if (!priorityList.contains(Integer.parseInt(priority)))
					priorityList.add(Integer.parseInt(priority));

			}
		}
	}

	protected ArrayList<String> Keys = null;
	protected ArrayList<String> values = null;

	/**
	 * Collects the visible keys first, then runs each value through parseFilename. Keys must be a
	 * fresh list and MediaMap must exist before this runs.
	 */
	public void parseData(JSONObject jb) {
		@SuppressWarnings("unchecked")
		Iterator<String> itr = jb.keys();
		while (itr.hasNext()) {
			String s = "" + itr.next();
			if (!hiddencntrls.contains(s))
				Keys.add(s);
		}

		int size = Keys.size();
		for (int i = 0; i < size; i++) {

			try {
				String vals = "";
				// getString turns a nested object or array into its JSON text, which parseFilename
				// then inspects.
				vals = parseFilename(jb.getString(Keys.get(i)), Keys.get(i));
				values.add(vals);
			} catch (JSONException e) {
				if (AppConf.DEBUG)
					e.printStackTrace();
				if (AppConf.DEBUG)
					Log.e("FORMREADONLY", "parseData: " + e.toString());
			}
		}
	}

	/**
	 * FILEUPLOAD values become a newline-separated list of file names, and their URLs are also
	 * stored in MediaMap under the key. JSONDATA values are reduced to their inner Value; other
	 * values pass through unchanged. Any exception returns "".
	 */
	public String parseFilename(String controlValues, String Key) {
		String val = controlValues;
		String result = "";
		try {
			if (val.contains("FILEUPLOAD")) {

				result = getFilnames(val);
				List<String> list = getMediaFilesUrl(val);
				MediaMap.put(Key, list);
			} else if (val.contains("JSONDATA")) {
				result = getValue(val);
			} else {
				result = controlValues;
			}
		} catch (Exception e) {
			if (AppConf.DEBUG)
				e.printStackTrace();
			if (AppConf.DEBUG)
				Log.e("FORMREADONLY", "parsFilename" + e.toString());
		}
		return result;

	}

	/**
	 * Keeps the last path segment of each FileUrl, each followed by a newline. Without a
	 * FILEUPLOAD key, or when parsing fails, the input is returned unchanged.
	 */
	public String getFilnames(String uls) {
		String result = "";
		try {

			JSONObject jobj = new JSONObject(uls);
			if (jobj.has("FILEUPLOAD")) {
				JSONArray jarray = jobj.getJSONArray("FILEUPLOAD");

				int length = jarray.length();
				String[] links = new String[length];
				for (int i = 0; i < length; i++) {
					String url = jarray.getJSONObject(i).getString("FileUrl");
					// For example, "a/b/photo.jpg" adds "photo.jpg\n".
					String[] split = url.split("/");

					int size = split.length;
					links[i] = split[size - 1];
					if (AppConf.DEBUG)
						Log.d("FORMREADONLY", links[i]);
					result = result + links[i] + "\n";
				}
				uls = result;
			}
		} catch (JSONException e) {
			if (AppConf.DEBUG)
				Log.e("FORMREADONLY", "getFilename" + e.toString());
		}
		return uls;
	}

	/**
	 * Returns the full FileUrl strings in array order, or null when there is no FILEUPLOAD key or
	 * the JSON fails to parse.
	 */
	public List<String> getMediaFilesUrl(String controlvalue) {
		List<String> links = null;
		try {

			JSONObject jobj = new JSONObject(controlvalue);
			if (jobj.has("FILEUPLOAD")) {
				JSONArray jarray = jobj.getJSONArray("FILEUPLOAD");

				int length = jarray.length();
				links = new ArrayList<String>();

				for (int i = 0; i < length; i++) {
					String url = jarray.getJSONObject(i).getString("FileUrl");

					links.add(url);
					if (AppConf.DEBUG)
						Log.d("FORMREADONLY", links.get(i));
				}
				return links;
			}
		} catch (JSONException e) {
			if (AppConf.DEBUG)
				Log.e("FORMREADONLY", "getFilename" + e.toString());
		}
		return links;
	}

	public String getValue(String data) {
		String result = "";
		String jobjString = "";
		String res = "";
		JSONObject valobj = null;
		try {
			String val = data;
			while (val.contains("JSONDATA")) {
				// Steps back two characters to reach the {" that opens the object holding
				// JSONDATA, so JSONDATA must be that object's first key.
				jobjString = val.substring(val.indexOf("JSONDATA") - 2);
				valobj = new JSONObject(jobjString);
				res = valobj.getString("JSONDATA");
				JSONObject json = new JSONObject(res);
				result = json.getString("Value");
				// For example, {"JSONDATA":"{\"Value\":\"Yes\"}"} becomes "Yes". The loop runs
				// until no JSONDATA text is left, so several embedded objects are each replaced in
				// turn.
				val = val.replace(valobj.toString(), result);
			}
			result = val;

		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e("", e.toString());
		}
		return result;
	}

	/**
	 * Formats one subform's title from the TitleFormat in the details of the schema named by
	 * subformId, filling tokens from the subform's own data; any failure returns "".
	 */
	protected String getTitleDescription(JSONObject object) {

		String displaytiltle = "";

		try {
			if (AppConf.DEBUG)
				Log.d("SUBFORM", "array = " + object);
			FormSchemaDb db = databaseHandler.getFormSchema(Integer
					.parseInt(subformId));

			String details = db.getDetails();
			JSONObject schema = new JSONObject(details);

			String title = schema.getString("TitleFormat");
			displaytiltle = replaceTokens(title, object);

		} catch (JSONException e) {
			if (AppConf.DEBUG)
				Log.d("SUBFORM",
						"JSONException e in getTitleDescription  = "
								+ e.getMessage());
			if (AppConf.DEBUG)
				e.printStackTrace();
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.d("SUBFORM",
						"Exception e in getTitleDescription  = "
								+ e.getMessage());
			if (AppConf.DEBUG)
				e.printStackTrace();
		}

		return displaytiltle;
	}

	/**
	 * Fills each "[form.key]" token from the value for that key, then evaluates at most one
	 * substring(text,start,end) expression. For example, "[form.code]" with {"Code":"A12"} gives
	 * "A12".
	 */
	protected String replaceTokens(String data, JSONObject jformData)
			throws DataConversionException {
		if (data == null || data.isEmpty())
			return "";
		try {
			@SuppressWarnings("unchecked")
			Iterator<String> itr = jformData.keys();
			while (itr.hasNext()) {
				String key = itr.next().toString();
				String value = "";
				try {
					value = jformData.getString(key);
				} catch (JSONException e) {
				}

				// The key is lowercased but the template is not, so a token matches only when
				// written in lowercase.
				data = data.replace("[form." + key.toLowerCase() + "]", value);
			}

			// check if substring pattern is present in data
			String patternSubstring = "substring\\((.+),([0-9]+),([0-9]+)\\)";
			Pattern p = Pattern.compile(patternSubstring);

			Matcher m = p.matcher(data);

			// Only the first match is replaced. The second number is an end index, not a length,
			// so substring(ABCDEF,1,3) becomes "BC".
			if (m.find()) {
				String input = m.group(1);
				int index = Integer.parseInt(m.group(2));
				int length = Integer.parseInt(m.group(3));

				data = data.replace(data.substring(m.start(), m.end()),
						input.substring(index, length));
			}

		} catch (Exception e) {
			// Any failure, including an index out of range, is rethrown as
			// DataConversionException; both callers here catch it.
			throw new DataConversionException(
					"Exception occured during conversion of " + data);
		}
		return data;
	}

	/**
	 * Text of the row being built, with the sum of its widths below; printLabel grows both and
	 * resets them once the sum reaches 12.
	 */
	protected String columns = "";
	protected int totalWidth = 0;
	/** Set when a line could not be sent to the printer. */
	private boolean sendFailed;

	/**
	 * A row is built up label by label until the widths add up to 12 or more, and only then is it
	 * printed and reset. A label's width is the integer after the first four characters of its
	 * Width string. For example, two labels of width 6 share one printed row.
	 */
	protected void printLabel(PrintElement printElement, String columns,
			int totalWidth) {
		try {
			String text = printElement.getText();
			String width = printElement.getWidth();

			// The form data is parsed again for each label to fill its tokens.
			JSONObject jb = new JSONObject(formDb.getData());

			// replace tokens in name if present
			String actualText = replaceTokens(text, jb);

			// each column is separated by a space
			this.columns = columns + actualText + " ";
			// total width of this row
			this.totalWidth = Integer.parseInt(width.substring(4)) + totalWidth;

			// The face is chosen by this last label's FontSize, so the whole row prints in it;
			// "medium" and unknown sizes get the same face.
			if (this.totalWidth >= 12) {
				if (printElement.getFontSize().equals("small")) {

					setFont9x24(true);

					printData(this.columns);

					// Passing false changes nothing, so the chosen face stays in FontStyleVal for
					// later sends until another face is set.
					setFont9x24(false);
				} else if (printElement.getFontSize().equals("medium")) {
					setFont12x24(true);

					printData(this.columns);

					setFont12x24(false);
				} else if (printElement.getFontSize().equals("large")) {
					setFont16x24(true);

					printData(this.columns);
					setFont16x24(false);
				} else {
					setFont12x24(true);

					printData(this.columns);
					setFont12x24(false);
				}

				// reset columns and totalwidth
				this.columns = "";
				this.totalWidth = 0;
			}
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e("" + TAG + " printLabel", e.toString());
		}
	}

	/**
	 * Sends the style command, the text in the platform default charset and a 0x0D, then waits one
	 * second, so each line costs the background thread at least a second. Any failure, including a
	 * null socket, sets sendFailed instead of throwing.
	 */
	protected void printData(String data) {
		try {
			mbtOutputStream = mbtSocket.getOutputStream();
			mbtInputStream = mbtSocket.getInputStream();

			byte[] Command = new byte[3];
			Command[0] = 0x1B;
			Command[1] = 0x21;
			Command[2] = FontStyleVal;
			mbtOutputStream.write(Command);
			mbtOutputStream.write(data.getBytes());
			mbtOutputStream.write(0x0D);
			mbtOutputStream.flush();
			Thread.sleep(1000);

		} catch (Exception e) {
			sendFailed = true;
			if (AppConf.DEBUG)
				Log.e("" + TAG + " printData", e.toString());
		}
	}

	/**
	 * Same as printData, but without the trailing 0x0D.
	 */
	private void printDataWithoutLineFeed(String data) {
		try {
			mbtOutputStream = mbtSocket.getOutputStream();
			mbtInputStream = mbtSocket.getInputStream();

			byte[] Command = new byte[3];
			Command[0] = 0x1B;
			Command[1] = 0x21;
			Command[2] = FontStyleVal;
			mbtOutputStream.write(Command);
			mbtOutputStream.write(data.getBytes());
			mbtOutputStream.flush();
			Thread.sleep(1000);

		} catch (Exception e) {
			sendFailed = true;
			if (AppConf.DEBUG)
				Log.e("" + TAG + " printData", e.toString());
		}
	}

	/**
	 * The label line is sent even when it is empty. With no socket, it keeps the raster and defers
	 * printing to the REQUEST_CONNECT_BT result; otherwise BTPrnImage.run executes on the calling
	 * thread, sleep included.
	 */
	private void printImage(String uiLabel, Bitmap bit) {
		try {

			// print image label
			printData(uiLabel);
			// get printable image array from Bitmap
			GetPrintableImage getPrintableImage = new GetPrintableImage();
			// Converts at the bitmap's own width; a null bitmap from Shrink throws here and is
			// logged.
			prnRasterImg = getPrintableImage.GetPrintableArray(this,
					bit.getWidth(), bit);

			// set image width and height
			image_width = getPrintableImage.getPrintWidth();

			image_height = getPrintableImage.getPrintHeight();

			if (mbtSocket == null) {// start bluetooth connection first
				PrintImage = true;
				Intent BTIntent = new Intent(getApplicationContext(),
						BTWrapperActivity.class);
				this.startActivityForResult(BTIntent, BTWrapperActivity.REQUEST_CONNECT_BT);

			} else {
				btp = new BTPrnImage(image_width, image_height, prnRasterImg);
				btp.run();
			}
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e("" + TAG + " printImage", e.toString());
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The socket is static, so clearing it makes the next instance of this activity
			// reconnect through BTWrapperActivity.
			if (mbtSocket != null) {
				mbtOutputStream.close();
				mbtSocket.close();
				mbtSocket = null;
			}
		} catch (IOException e) {
			if (AppConf.DEBUG)
				e.printStackTrace();
		}
	}

	Uri imageUri;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Camera_Code and Gallery_Code are 0 and 1, so REQUEST_CONNECT_BT must differ from both
		// for this switch to compile.
		switch (requestCode) {
		case Camera_Code:
			try {

				// The camera image is taken from the imageUri field rather than from the returned
				// intent.
				Uri selectedImageURI1 = imageUri;
				Bitmap selectedImage = decodeUri(selectedImageURI1);

				GetPrintableImage pt = new GetPrintableImage();

				// Images from these sources are converted at 192 pixels wide, the same width
				// decodeUri scales toward.
				int widthpixels = 192;
				this.prnRasterImg = pt.GetPrintableArray(this, widthpixels,
						selectedImage);

				this.image_height = pt.getPrintHeight();
				this.image_width = pt.getPrintWidth();

				try {

					if (mbtSocket == null) {// start bluetooth connection first
						this.PrintImage = true;
						Intent BTIntent = new Intent(getApplicationContext(),
								BTWrapperActivity.class);
						this.startActivityForResult(BTIntent, BTWrapperActivity.REQUEST_CONNECT_BT);

					} else {
						new BTPrnImage(image_width, image_height,
								prnRasterImg);
					}
				} catch (Exception ex) {
					System.err.println(ex.getMessage());
				}
			} catch (Exception ex) {
				if (AppConf.DEBUG)
					ex.printStackTrace();

			}
			break;
		case Gallery_Code:
			try {
				Uri selectedImageURI = data.getData();
				Bitmap selectedImage = decodeUri(selectedImageURI);
				GetPrintableImage pt = new GetPrintableImage();

				int widthpixels = 192;
				this.prnRasterImg = pt.GetPrintableArray(this, widthpixels,
						selectedImage);

				this.image_height = pt.getPrintHeight();
				this.image_width = pt.getPrintWidth();

				try {

					if (mbtSocket == null) {// start bluetooth connection first
						this.PrintImage = true;
						Intent BTIntent = new Intent(getApplicationContext(),
								BTWrapperActivity.class);
						this.startActivityForResult(BTIntent, BTWrapperActivity.REQUEST_CONNECT_BT);

					} else {
						new BTPrnImage(image_width, image_height,
								prnRasterImg);
					}
				} catch (Exception ex) {
					System.err.println(ex.getMessage());
				}
			} catch (Exception ex) {
				if (AppConf.DEBUG)
					ex.printStackTrace();
			}
			break;
		case BTWrapperActivity.REQUEST_CONNECT_BT:
			try {

				// When getSocket returns null, nothing more happens and the activity stays open.
				mbtSocket = BTWrapperActivity.getSocket();

				if (mbtSocket != null) {
					// PrintImage tells whether this connection was requested for a deferred image
					// or for the form.
					if (!PrintImage) {
						// print the pending form
						new PrinterTask().execute("");

					} else {
						PrintImage = false;

						new BTPrnImage(image_width, image_height,
								prnRasterImg);

					}
				}
			} catch (Exception ex) {
				if (AppConf.DEBUG)
					ex.printStackTrace();

			}
			break;
		}

	}

	/**
	 * Reads only the bounds first, then decodes with an integer sample size of width / 192. An
	 * 800-pixel-wide image gives 4; anything under 384 pixels gives 0 or 1, which BitmapFactory
	 * treats as no subsampling. The URI is opened once for each pass.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(getContentResolver().openInputStream(
				selectedImage), null, o);

		final int REQUIRED_SIZE = 192;

		int width_tmp = o.outWidth;
		int outHeight = o.outHeight;

		int scale = width_tmp / REQUIRED_SIZE;

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		Bitmap resizedBitmap = BitmapFactory.decodeStream(getContentResolver()
				.openInputStream(selectedImage), null, o2);

		return resizedBitmap;

	}

	private BTPrnImage btp;

	/**
	 * Holds one raster image and writes it in a single call to run, which executes on the caller's
	 * thread.
	 */
	class BTPrnImage {
		private String receipt;
		private int img[] = null;
		private int width;
		private int height;

		public void setReceipt(String r) {
			receipt = r;
			return;
		}

		public BTPrnImage(int l_width, int l_height, int img_raster[]) {
			img = img_raster;
			width = l_width;
			height = l_height;

		}

		public void run() {
			try {
				Thread.sleep(1000);
				mbtOutputStream = mbtSocket.getOutputStream();
				byte[] CommandImagePrint = new byte[254];
				int ImageHeight = height;
				int ImageWidth = width;

				CommandImagePrint[0] = 0x1B;
				CommandImagePrint[1] = 0x23;
				// Width goes out as one byte, and height as a high byte and a low byte, so a
				// height of 300 sends 1 and 44. A width above 255 wraps.
				CommandImagePrint[2] = (byte) ImageWidth;
				CommandImagePrint[3] = (byte) (ImageHeight / 256);
				CommandImagePrint[4] = (byte) (ImageHeight % 256);

				// Only the first five bytes of the 254-byte buffer are sent.
				mbtOutputStream.write(CommandImagePrint, 0, 5);

				CommandImagePrint = new byte[img.length];
				for (int i = 0; i < CommandImagePrint.length; i++)
					CommandImagePrint[i] = (byte) (img[i] & 0xFF);
				mbtOutputStream.write(CommandImagePrint);

				byte[] CommandImagePrint2 = new byte[2];

				CommandImagePrint2[0] = 0X1B;
				CommandImagePrint2[1] = 0X32;

				mbtOutputStream.write(CommandImagePrint2, 0,
						CommandImagePrint2.length);
				// The two-byte buffer is reused to send two 0x0A bytes after the command above.
				CommandImagePrint2[0] = 0X0A;
				CommandImagePrint2[1] = 0X0A;
				mbtOutputStream.write(CommandImagePrint2, 0,
						CommandImagePrint2.length);

				mbtOutputStream.flush();
			} catch (Exception ioe) {
				// Failures only go to standard output, so the caller is not told.
				System.out
						.println("Problems reading from or writing to serial port."
								+ ioe.getMessage());
			}
		}
	}

	/*
	 * function to get Bitmap from image file path
	 */
	public Bitmap Shrink(String file, int width, int height) {

		// The first pass only reads the size, and decodeFile returns null then; the second pass
		// decodes with the sample size from calcSize.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(file, o);

		o.inSampleSize = calcSize(o, width, height);
		o.inJustDecodeBounds = false;
		bmp = BitmapFactory.decodeFile(file, o);

		return bmp;
	}

	/**
	 * Uses the height ratio for landscape images and the width ratio otherwise. For example, 3000
	 * by 2000 against 1500 by 150 gives round(2000 / 150) = 13, and 1000 by 2000 gives round(1000
	 * / 1500) = 1. A result of 0 is possible, and BitmapFactory treats it as 1.
	 */
	public int calcSize(BitmapFactory.Options o, int width, int height) {

		int uHeight, uWidth;
		uHeight = o.outHeight;
		uWidth = o.outWidth;
		int inSampleSize = 1;

		if (uHeight > height || uWidth > width) {
			if (uWidth > uHeight) {
				inSampleSize = Math.round((float) uHeight / (float) height);
			} else {
				inSampleSize = Math.round((float) uWidth / (float) width);
			}
		}
		return inSampleSize;
	}

	static int image_luma;

	class PrintElement {

		JSONObject element;

		String type;
		String text;
		String align;
		String fontSize;
		String width;

		/**
		 * Reads Type, Text, Align, FontSize and Width in that order. The first missing key throws,
		 * so it and every later field stay null. The loop repeats the same reads once per key, and
		 * an empty element leaves all fields null.
		 */
		public PrintElement(JSONObject element) {
			this.element = element;

			try {
				for (int i = 0; i < element.length(); i++) {

					this.type = element.getString("Type");
					this.text = element.getString("Text");
					this.align = element.getString("Align");
					this.fontSize = element.getString("FontSize");
					this.width = element.getString("Width");
				}
			} catch (Exception e) {
				if (AppConf.DEBUG)
					Log.e("" + TAG + " PrintElement", e.toString());
			}
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getAlign() {
			return align;
		}

		public void setAlign(String align) {
			this.align = align;
		}

		public String getFontSize() {
			return fontSize;
		}

		public void setFontSize(String fontSize) {
			this.fontSize = fontSize;
		}

		public String getWidth() {
			return width;
		}

		public void setWidth(String width) {
			this.width = width;
		}
	}

	/**
	 * Runs prepareFormDataForPrinting off the UI thread behind a non-cancelable dialog. Afterwards
	 * it shows any returned message and finishes the activity, whose onDestroy then closes the
	 * shared socket.
	 */
	public class PrinterTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(BluetoothFilePrinter.this);
			pd.setMessage("Printing form");
			pd.show();
			pd.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {

			return prepareFormDataForPrinting();

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (!result.equals(""))
				Toast.makeText(getApplicationContext(), result,
						Toast.LENGTH_LONG).show();

			pd.dismiss();
			finish();
		}
	}

}
