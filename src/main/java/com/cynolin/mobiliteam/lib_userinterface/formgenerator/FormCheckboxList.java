/*
 * Form control that shows one checkbox per option and uses the checked option texts as its value.
 * Options come from a stored list when the last entry of the schema's "options" array holds a
 * "[list…" reference that DatabaseHandler resolves; otherwise they are the array's own strings,
 * trimmed and sorted. listAll holds the option texts and listSelected the checked ones. setValue
 * parses incoming selections into listSelected, refreshChecks syncs the boxes to it, and makeData
 * writes the selection as the JSON string array that getValue returns. Ticking a box edits
 * listSelected directly, then calls setValue("") to resync and rebuild the value.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FormCheckboxList extends FormWidget {
	private String data = "";

	/**
	 * Schema object for this field; only its "options" entry is read.
	 */
	protected JSONObject _options;

	protected String defaultValue = "";

	private static String SCHEMA_KEY_OPTIONS = "options";

	List<CheckBox> listcheckbox;

	/**
	 * Stays 0 until loadList finds a stored list; it then holds the id from listExist, which
	 * getListID reports.
	 */
	private int _listID = 0;

	List<String> listAll = new ArrayList<String>();

	/**
	 * Checked option texts in the order they were ticked or parsed; makeData keeps this order.
	 */
	List<String> listSelected = new ArrayList<String>();

	TextView label;
	LinearLayout checkboxlayout;

	public FormCheckboxList(Context context, String property,
			JSONObject options) {

		super(context, property);



		checkboxlayout = new LinearLayout(context);
		checkboxlayout.setLayoutParams(FormCreator.defaultLayoutParams);

		label = new TextView(context);
		label.setLayoutParams(FormCreator.defaultLayoutParams);
		label.setTypeface(null, Typeface.BOLD);

		label.setText(getDisplayText());

		_layout.addView(label);

		_options = options;

		try {
			if (_options.has(SCHEMA_KEY_OPTIONS)) {
				// The first options entry becomes the source. A missing key or a non-array value
				// leaves the source unset, since the exception is swallowed.
				setSource(_options.getJSONArray(SCHEMA_KEY_OPTIONS).getString(0));

			}

		} catch (Exception e) {

		}



		// loadList returns true as soon as a stored list exists, even an empty one. In that case
		// listAll stays empty, no fallback runs, and no boxes are made.
		if (!loadList("", "")) {

			listAll = new ArrayList<String>();

			JSONArray propertyNames;
			try {
				propertyNames = (JSONArray) options.get("options");

				for (int i = 0; i < propertyNames.length(); i++) {
					String p = propertyNames.getString(i);
					listAll.add(p.trim());

				}


				if (listAll != null) {
					if (listAll.size() > 0) {
						Collections.sort(listAll);
					}
				}

			} catch (JSONException e1) {
				if (AppConf.DEBUG)
					e1.printStackTrace();
			}

		}


		updateUI();


	}

	/**
	 * Only the last entry of the options array is examined. For "[list.colors]", the category is
	 * "colors", and the values of the stored list with that name replace listAll. When either
	 * argument is non-empty, the values are filtered by that attribute.
	 */
	private boolean loadList(String arg_attributeName, String arg_attributeValue) {

		if (AppConf.DEBUG)
			Log.i("Sequence", "Loading List");
		try {

			String s = "";
			int i, ii;

			Object obj = _options.get(SCHEMA_KEY_OPTIONS);



			if (obj instanceof JSONArray) {

				JSONArray options = _options.getJSONArray(SCHEMA_KEY_OPTIONS);

				for (i = 0; i < options.length(); i++) {

					s = options.getString(i);

				}


			} else {


				return false;

			}


			if (s.contains("[list")) {
				i = s.indexOf("[");
				ii = s.indexOf("]");

				// For "[list.colors]", i is 0 and ii is 12, so substring(3, 12) is "st.colors",
				// which splits into "st" and "colors".
				String[] splt = s.substring(i + 3, ii).split("\\.");


				DatabaseHandler dHandler = new DatabaseHandler(context);

				// A reference with no "." after the skipped characters leaves splt with one
				// element; splt[1] then throws ArrayIndexOutOfBoundsException, which the
				// JSONException handler does not catch.
				String category = splt[1].toLowerCase();
				setCategory(category);

				this._listID = dHandler.listExist(category);

				if (_listID > 0) {
					List<String> list = new ArrayList<String>();

					if (!arg_attributeName.isEmpty()
							|| !arg_attributeValue.isEmpty()) {
						list = dHandler.getListValues(_listID, arg_attributeName,
								arg_attributeValue);

					} else {
						list = dHandler.getListValues(_listID);

					}


					// An empty stored list leaves listAll as it was, while the method still
					// reports success.
					if (list.size() > 0) {
						this.listAll = list;

					}

					return true;
				}

				return false;
			}
			else {

				return false;
			}
		} catch (JSONException e) {
			if (AppConf.DEBUG)
				Log.e("FORMCHECKBOXLIST", "load list" + e.toString());

			return false;
		}


	}


	@Override
	public int getListID() {
		return this._listID;
	}


	@Override
	public void requestFocus() {

	}

	@Override
	public void removeFocus() {

	}



	@Override
	public void setValue(String value) {


		// The returned string is discarded; this call matters only for how it updates listSelected
		// and listAll.
		refineValue(value);

		refreshChecks();

		makeData();

	}

	public void refreshChecks() {
		// No boxes were made when the list had no values.
		if (listcheckbox == null)
			return;
		// Two passes: first every selected text is checked, then every box whose text is not
		// selected is unchecked. Texts with no matching box are ignored.
		for (String s : listSelected) {

			for (CheckBox cbx : listcheckbox) {
				if (s.equals(cbx.getText().toString())) {

					cbx.setChecked(true);

				}

			}
		}

		for (CheckBox cbx : listcheckbox) {
			if (!listSelected.contains(cbx.getText().toString())) {
				cbx.setChecked(false);
			}
		}

	}

	/**
	 * Accepts two shapes. A JSONDATA wrapper whose array of {"Value":…} objects adds to the
	 * current selection without clearing it. A bare object or array clears the selection first and
	 * replaces it. In both cases, array values not found in listAll are ignored and the result is
	 * "". A bare object instead yields its Value. Errors are only logged, and values added before
	 * the error stay.
	 */
	public String refineValue(String data) {

		String result = data;

		try {

			if (data.contains("JSONDATA")) {
				JSONObject object = new JSONObject(data);

				if (object.has("JSONDATA")) {
					Object obj;

					String o = object.get("JSONDATA").toString();
					obj = new JSONTokener(o.toString()).nextValue();

					if (obj instanceof JSONObject) {

						JSONObject jsObject = (JSONObject) obj;
						result = jsObject.getString("Value");

					} else if (obj instanceof JSONArray) {

						JSONArray jsonarray = (JSONArray) obj;

						String resultString = "";

						for (int k = 0; k < jsonarray.length(); k++) {
							JSONObject tmpobj = jsonarray.getJSONObject(k);

							String s = tmpobj.getString("Value");

							if (!listSelected.contains(s) && listAll.contains(s)) {
								listSelected.add(s);
							}

						}

						result = resultString;

					}

				}

			}else if (data != null && !data.equals("") && !data.startsWith("[object.")) {

				// Only this plain branch clears the selection, so the same input gives different
				// results depending on whether it is wrapped in JSONDATA.
				listSelected.clear();

				Object obj = new JSONTokener(data).nextValue();

				if (obj instanceof JSONObject) {
					JSONObject object = (JSONObject) obj;

					result = object.getString("Value");

					// The value is added as an option but not selected, and it gets no checkbox
					// unless updateUI runs again.
					if (!listAll.contains(result))

						listAll.add(result);

				} else if (obj instanceof JSONArray) {

					JSONArray jsonarray = (JSONArray) obj;

					String resultString = "";

					for (int k = 0; k < jsonarray.length(); k++) {
						JSONObject tmpobj = jsonarray.getJSONObject(k);

						String s = tmpobj.getString("Value");

						// For example, [{"Value":"Red"},{"Value":"Pink"}] with listAll [Blue, Red]
						// selects only Red.
						if (listAll.contains(s))

							if (!listSelected.contains(s)) {
								listSelected.add(s);
							}

					}

					result = resultString;

				}
			}


		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e("", e.toString());
			}
		}

		return result;
	}

	@Override
	public void setDefaultValue(String value) {

		this.defaultValue = value;
	}

	@Override
	public String getDefaultValue() {

		return this.defaultValue;
	}

	@Override
	public String getSource() {

		return super.getSource();
	}

	@Override
	public void setSource(String source) {

		super.setSource(source);
	}

	/**
	 * Strips the brackets and splits on dots, so "[list.colors]" gives "list" and "colors".
	 */
	public String[] getStringSplit(String val) {
		String[] str;

		val = val.replace("[", "");
		val = val.replace("]", "");
		str = val.split("\\.");

		return str;

	}

	/**
	 * For example, ticking Red and then Blue gives ["Red","Blue"]: plain strings, not the
	 * {"Value":…} objects that refineValue reads.
	 */
	public void makeData() {


		JSONArray array = new JSONArray();
		for (String str : listSelected) {

			array.put(str);

		}

		data = array.toString();

	}

	public void updateUI() {



		// With no options, nothing is built and listcheckbox stays null, which refreshChecks
		// allows for.
		if (listAll != null) {
			if (listAll.size() > 0) {

				checkboxlayout.removeAllViews();
				listcheckbox = new ArrayList<CheckBox>();

				for (String str : listAll) {

					if (!str.equals("")) {
						CheckBox checkbox = new CheckBox(context);
						checkbox.setLayoutParams(FormCreator.defaultLayoutParams);
						checkbox.setText(str);

						if (listSelected != null)
							if (listSelected.contains(str)) {

								checkbox.setChecked(true);
							}

						checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									final boolean isChecked) {
								// Selection is keyed by the box's text, so two options with the
								// same text share one entry in listSelected.
								final String value = buttonView.getText()
										.toString();
								if (isChecked) {
									if (!listSelected.contains(value)) {
										listSelected.add(value);
									}
								} else {
									if (listSelected.contains(value))
										listSelected.remove(value);
								}


								// refineValue ignores "", so this only resyncs the boxes and
								// rebuilds data. listSelected already matches this box, so
								// refreshChecks does not change its state again.
								setValue("");

							}
						});
						listcheckbox.add(checkbox);

						_layout.addView(checkbox);
					}

				}
			}
		}

	}


	@Override
	public void setFilterValue(String referencedCategory,
			String referencedValue) {
		super.setFilterValue(referencedCategory, referencedValue);
	}

	/**
	 * Returns "" until the first setValue or the first tick of a box.
	 */
	@Override
	public String getValue() {

		return this.data;
	}

}
