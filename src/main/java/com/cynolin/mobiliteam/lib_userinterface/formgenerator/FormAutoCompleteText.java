/*
 * Builds a form field made of a bold label, an AutoCompleteTextView and an optional italic
 * description. Its suggestions come from the last entry of the "options" JSON array: a stored list
 * for a "[list" marker, object instance titles for "[objectdatasource", or a comma-separated field
 * of the most recent profile for "[member."; if none of these applies, the raw option strings are
 * used. The constructor tries loadList, then loadMember, then the literal options. The
 * setFilterValue overloads reload and narrow the list by swapping in a new adapter. isValid
 * combines the required flag with force selection and shows errors on the view.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.core.util.JsonText;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormAutoCompleteText extends FormWidget {

	protected TextView _label;
	/**
	 * Key in the options JSON whose array holds either the literal suggestions or a single source
	 * marker.
	 */
	private static String SCHEMA_KEY_OPTIONS = "options";
	protected AutoCompleteTextView autoView;
	protected ArrayAdapter<String> _adapter;
	/**
	 * Set by listExist in the list branch of loadList; stays 0 until a stored list matching the
	 * category is found.
	 */
	private int _listID = 0;
	protected String defaultValue = "";
	protected String source = "";
	protected String value = "";
	protected String TAG = getClass().getName();
	private String description = "";
	protected TextView txtDescription;
	/**
	 * Filled from the "force_selection" property; when checkForceSelection sees true, typed text
	 * must equal an adapter item.
	 */
	private boolean isForceSelection = false;
	protected Map<String, String> _propmap;
	protected JSONObject _options;

	public FormAutoCompleteText(final Context context, String label, JSONObject options,
			JSONObject propertyJson) {
		super(context, label);
		if (AppConf.DEBUG)
			Log.i("options", options.toString());
		try {
			_options = options;
			// getBoolean throws when "force_selection" is absent, so the catch below also skips
			// setSource and the flag stays false.
			isForceSelection = propertyJson.getBoolean("force_selection");
			if (_options.has(SCHEMA_KEY_OPTIONS))
				setSource(_options.getJSONArray(SCHEMA_KEY_OPTIONS).getString(0));
		}
		catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e(TAG + " FormAutoCompleteText", e.toString());
		}
		_label = new TextView(context);
		_label.setText(getDisplayText());
		_label.setLayoutParams(FormCreator.defaultLayoutParams);
		_label.setTypeface(null, Typeface.BOLD);
		autoView = new AutoCompleteTextView(context);
		autoView.setLayoutParams(FormCreator.defaultLayoutParams);
		// AutoCompleteTextView applies a threshold of 1 for values of 0 or below, so the focus
		// listener below is what opens the list with no text typed.
		autoView.setThreshold(0);
		autoView.setPadding(10, 10, 10, 10);
		txtDescription = new TextView(context);

		txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		txtDescription.setLayoutParams(FormCreator.defaultLayoutParams);
		txtDescription.setTypeface(null, Typeface.ITALIC);
		// Backing list for the first adapter; loadMember or the literal fallback fill it, while
		// loadList replaces the adapter entirely.
		List<String> optionlist = new ArrayList<String>();
		this._adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_dropdown_item_1line, optionlist);
		
		// Order matters: a successful loadList installs its own adapter and skips the rest,
		// loadMember fills the existing adapter, and only when both return false are the option
		// strings used literally.
		if (!loadList("", "")) {
			if (!loadMember()) {
				try {
					JSONArray propertyNames = (JSONArray) options.get("options");
					for (int i = 0; i < propertyNames.length(); i++) {
						String p = propertyNames.getString(i);
						optionlist.add(p.trim());
					}
					// Literal options are trimmed and sorted alphabetically, so the dropdown order
					// does not follow the schema order.
					if (optionlist != null && optionlist.size() - 0 > 0) {
						Collections.sort(optionlist);
					}
				}
				catch (JSONException e) {
					if (AppConf.DEBUG)
						e.printStackTrace();
				}

			}
		}

		// Attaches whichever adapter is current after the loading chain, which may not be the one
		// built on optionlist.
		autoView.setAdapter(_adapter);
		autoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					autoView.showDropDown();
				}
			}
		});
		autoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any validation error left by isValid as soon as the user taps the field
				// again.
				autoView.setError(null);
				autoView.showDropDown();
			}
		});
		_layout.addView(_label);
		_layout.addView(autoView);
		autoView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
					int position, long id) {
				// setValue already calls invokedChangeListener, so a pick notifies listeners there
				// and again on the next line.
				setValue(_adapter.getItem(position));
				invokedChangeListener();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
		});
		autoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position,
					long id) {
				setValue(_adapter.getItem(position));
				invokedChangeListener();
			}

		});
	}

	@Override
	public String getValue() {
		// Reads the live text each time, so typed text that is not an option is returned too.
		value = autoView.getText().toString();
		return value;
	}

	@Override
	public void setValue(String value) {
		try {
			// Unwraps embedded JSONDATA objects before the text is shown and cached.
			String s = refineValue(value);
			if (_adapter.getCount() > _adapter.getPosition(s))
				autoView.setText(s);
			this.value = s;
			invokedChangeListener();
		}
		catch (Exception e) {
			if (AppConf.DEBUG)
				Log.i(TAG, e.toString());
		}
	}

	/**
	 * Returns the input unchanged unless it contains JSONDATA markers; each marker's nested
	 * "Value" becomes the result, so for x {"JSONDATA":"{\"Value\":\"Ok\"}"} the result is "Ok". A
	 * value that still starts with "[objectdatasource." yields "". On a parse failure, whatever
	 * result held so far is returned.
	 */
	public String refineValue(String value) {
		String result = value;
		try {
			if (value.contains("JSONDATA")) {
				while (value.contains("JSONDATA")) {
					// Starts two characters before the marker so the parse begins at the opening
					// brace and quote of {"JSONDATA":...}; each pass swaps the text of one embedded
					// object for the "Value" field of its nested JSON string.
					String jobjString = value.substring(value.indexOf("JSONDATA") - 2);
					JSONObject valobj = new JSONObject(jobjString);
					String res = valobj.getString("JSONDATA");
					result = new JSONObject(res).getString("Value");
					value = value.replace(JsonText.leadingObject(jobjString), result);
				}
			}
			if (value.startsWith("[objectdatasource."))
				result = "";
		}
		catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e("", e.toString());
		}
		return result;
	}

	@Override
	public void setToggleHandler(FormCreator.FormWidgetToggleHandler handler) {
		super.setToggleHandler(handler);
		// Replaces the selection listener set in the constructor, so keyboard selection then only
		// fires the toggle handler; taps still set the value through the item click listener.
		this.autoView.setOnItemSelectedListener(new SelectionHandler(this));
	}

	@Override
	public void setFilterValue(String attributeName, String attributeValue) {
		loadList(attributeName, attributeValue);
	}

	@Override
	public void setFilterValue(Map<String, String> nameValue) {
		loadList(nameValue);
	}

	/**
	 * Rebuilds the suggestions from the last options entry. For "[list.Colors]" the text between
	 * index 0+3 and the "]" is "st.Colors", which splits into a category of "colors". Returns true
	 * when a stored list exists or an object source marker is present, and false otherwise,
	 * including when options is missing.
	 */
	private boolean loadList(String attributeName, String attributeValue) {
		if (AppConf.DEBUG)
			Log.i("Sequence", "Loading List");
		try {
			String s = "";
			Object obj = _options.get(SCHEMA_KEY_OPTIONS);
			if (obj instanceof JSONArray) {
				JSONArray options = _options.getJSONArray(SCHEMA_KEY_OPTIONS);
				for (int i = 0; i < options.length(); i++) {
					s = options.getString(i);
				}
				if (s.contains("[list")) {
					int i = s.indexOf("[");
					int j = s.indexOf("]");
					String result = s.substring(i + 3, j);
					String[] splt = result.split("\\.");
					DatabaseHandler dHandler = new DatabaseHandler(context);
					String category = splt[1].toLowerCase();
					setCategory(category);

					this._listID = dHandler.listExist(category);
					if (this._listID > 0) {

						List<String> list = new ArrayList<String>();
						if (attributeName.isEmpty() && attributeValue.isEmpty())
							list = dHandler.getListValues(_listID);
						else
							list = dHandler.getListValues(_listID, attributeName, attributeValue);

						// Drops a current entry that the new, filtered list no longer offers, so a
						// filter change cannot leave a stale choice.
						if (list.size() == 0 || !list.contains(autoView.getText().toString())) {
							autoView.setText("");
						}
						Collections.sort(list);
						this._adapter = new ArrayAdapter<String>(context,
								android.R.layout.simple_dropdown_item_1line, list);
						autoView.setAdapter(_adapter);
						return true;
					}
				}
				else if (s.contains("[objectdatasource")) {
					long parse1Time = System.currentTimeMillis();
					// Stores the raw marker text as the default value, not a chosen instance.
					setDefaultValue(s);

					DatabaseHandler dHandler = new DatabaseHandler(context);
					if (s != null && !s.equals("") && !s.equals("null")) {
						// getStringSplit turns "[objectdatasource.Site]" into
						// {"objectdatasource","Site"}, so the type is looked up by its second
						// part.
						String objecttypeID = dHandler.getObjectTypeIDByName(getStringSplit(s)[1]);

						if (AppConf.DEBUG)
							Log.d("LISTOBJECT", "ObjectTypeID= " + objecttypeID);
						// A non-numeric ID throws NumberFormatException, which the JSONException
						// handler below does not catch.
						if (Integer.parseInt(objecttypeID) > 0) {

							List<ObjectDetailDb> allObjlist = dHandler
									.getAllObjectInstance(objecttypeID);

							List<String> objlist = new ArrayList<String>();

							if (attributeName.isEmpty() && attributeValue.isEmpty()) {
								for (ObjectDetailDb objectInstance : allObjlist) {
									String title = objectInstance.getTitle();
									objlist.add(title);
								}
							}
							else {
								// With a filter, only instances whose named field equals the
								// value, ignoring case, are kept.
								objlist = getObjectInstances(allObjlist, attributeName,
										attributeValue);
							}
							// Unlike the list branch, this clears the text only when no instance
							// is offered, not when the current text is missing from the list.
							if (objlist.size() == 0) {
								autoView.setText("");
							}
							this._adapter = new ArrayAdapter<String>(context,
									android.R.layout.simple_dropdown_item_1line, objlist);
							autoView.setAdapter(_adapter);

						}
						if (AppConf.DEBUG)
							Log.i("changeEventInvoked time", ""
									+ (System.currentTimeMillis() - parse1Time));
						// Returns true even when the type ID is not positive, so the constructor
						// skips its fallbacks and the existing adapter stays.
						return true;
					}
				}
				return false;
			}
		}
		catch (JSONException e) {
			if (AppConf.DEBUG)
				Log.e(TAG, "load list" + e.toString());
		}
		return false;

	}

	/**
	 * Map-based variant of the filter reload. In the list branch a null map leaves the list empty,
	 * which clears the text. In the object branch a null map disables filtering. Every exception
	 * is swallowed and reported as false.
	 */
	public boolean loadList(Map<String, String> att_values) {
		try {
			String s = "";
			Object obj = _options.get(SCHEMA_KEY_OPTIONS);
			if (obj instanceof JSONArray) {
				JSONArray options = _options.getJSONArray(SCHEMA_KEY_OPTIONS);
				for (int i = 0; i < options.length(); i++) {
					s = options.getString(i);
				}
				if (s.contains("[list")) {
					int i = s.indexOf("[");
					int j = s.indexOf("]");
					String result = s.substring(i + 3, j);
					String[] splt = result.split("\\.");
					DatabaseHandler dHandler = new DatabaseHandler(context);
					String category = splt[1].toLowerCase();
					setCategory(category);

					this._listID = dHandler.listExist(category);
					if (this._listID > 0) {

						List<String> list = new ArrayList<String>();
						if (att_values != null) {
							list = dHandler.getListValues(_listID, att_values);
						}

						if (list.size() == 0 || !list.contains(autoView.getText().toString())) {
							autoView.setText("");
						}
						Collections.sort(list);
						this._adapter = new ArrayAdapter<String>(context,
								android.R.layout.simple_dropdown_item_1line, list);
						autoView.setAdapter(_adapter);
						return true;
					}
					else {
						return false;
					}
				}
				else if (s.contains("[objectdatasource")) {
					setDefaultValue(s);

					DatabaseHandler dHandler = new DatabaseHandler(context);
					if (s != null && !s.equals("") && !s.equals("null")) {
						String objecttypeID = dHandler.getObjectTypeIDByName(getStringSplit(s)[1]);

						if (AppConf.DEBUG)
							Log.d("LISTOBJECT", "ObjectTypeID= " + objecttypeID);

						List<ObjectDetailDb> objlist = dHandler.getAllObjectInstance(objecttypeID);
						List<String> list = new ArrayList<String>();

						for (ObjectDetailDb objectInstance : objlist) {
							// Only instances whose fields match every filter value are offered.
							if (att_values != null && !objectInstance.matchesFields(att_values))
								continue;
							String title = objectInstance.getTitle();
							list.add(title);
						}
						// Tests the unfiltered instance list, so text is cleared only when the
						// type has no instances at all, even if the filter removed every title.
						if (objlist.size() == 0) {
							autoView.setText("");
						}
						this._adapter = new ArrayAdapter<String>(context,
								android.R.layout.simple_dropdown_item_1line, list);
						autoView.setAdapter(_adapter);
						return true;
					}
				}
				return false;
			}
		}
		catch (Exception e) {

		}
		return false;
	}

	/**
	 * A null field never equals the value, so instances lacking the attribute are skipped; an
	 * exception returns the titles collected so far.
	 */
	private List<String> getObjectInstances(List<ObjectDetailDb> allObjlist,
			String attributeName, String attributeValue) {
		List<String> filteredObjectInstances = new ArrayList<String>();
		try {
			for (ObjectDetailDb objectDetailDb : allObjlist) {
				if (attributeValue.equalsIgnoreCase(objectDetailDb.getField(attributeName))) {
					filteredObjectInstances.add(objectDetailDb.getTitle());
				}
			}
		}
		catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e(TAG + " getObjectInstances", e.toString());
		}

		return filteredObjectInstances;

	}

	/**
	 * For "[member.Skills]", reads key "skills" from the most recent profile's JSON and offers its
	 * comma-separated parts, so "a,b" gives two items. A missing key yields one empty item, and a
	 * missing profile throws inside the try and returns false.
	 */
	public boolean loadMember() {

		try {
			String s = "";

			Object obj = _options.get(SCHEMA_KEY_OPTIONS);
			if (obj instanceof JSONArray) {
				JSONArray options = _options.getJSONArray(SCHEMA_KEY_OPTIONS);
				for (int i = 0; i < options.length(); i++) {
					s = options.getString(i);
				}
				if (s.contains("[member.")) {
					String[] splt = getStringSplit(s);
					DatabaseHandler dHandler = new DatabaseHandler(context);
					Profile profile = dHandler.getRecentProfile(true);
					String profileJson = profile.getDataInString();
					String value = splt[1].toLowerCase();

					profileJson = getMemberData(value, profileJson);
					String[] valsplit = profileJson.split(",");

					// Refills the adapter in place rather than replacing it, so it stays the one
					// the view is attached to.
					this._adapter.clear();
					for (String item : valsplit)
						this._adapter.add(item);
					this._adapter.notifyDataSetChanged();
					return true;
				}
				return false;
			}
		}
		catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e(TAG, "loadMember " + e.toString());
		}
		return false;

	}

	@Override
	public int getListID() {
		return _listID;
	}

	@Override
	public boolean isValid() {
		boolean isValid = false;
		// When required with force selection, the field passes only with non-blank text that is an
		// adapter item. When not required with force selection, any text passes and errors are
		// cleared.
		if (isRequired()) {
			// checkForceSelection sets its own error on a mismatch; a blank value then overwrites
			// it with the blank-field message.
			if (checkForceSelection()) {
				if (getValue().trim().isEmpty()) {
					autoView.setError("Field can not be blank");
					isValid = false;
				}
				else {
					isValid = true;
					autoView.setError(null);
				}
			}
			else {
				if (getValue().trim().isEmpty()) {
					autoView.setError("Field can not be blank");
					isValid = false;
				}
				else {
					isValid = false;
				}
			}
		}
		else {
			if (checkForceSelection()) {
				if (getValue().trim().isEmpty()) {
					isValid = true;
					autoView.setError(null);
				}
				else {
					isValid = true;
					autoView.setError(null);
				}
			}
			else {
				if (getValue().trim().isEmpty()) {
					isValid = true;
					autoView.setError(null);
				}
				else {
					isValid = false;
				}
			}
		}
		return isValid;
	}

	public boolean checkForceSelection() {
		boolean isValid = false;
		if (isForceSelection) {
			// getPosition matches with equals, so text differing only in case or spacing counts as
			// not selected.
			int index = _adapter.getPosition(getValue());
			if (index != -1) {
				isValid = true;
			}
			else {
				isValid = false;
				autoView.setError("You must select a value from the suggested options");
			}
		}
		else {
			isValid = true;
		}
		return isValid;
	}

	@Override
	public String getDefaultValue() {
		return this.defaultValue;
	}

	@Override
	public void setDefaultValue(String value) {
		this.defaultValue = value;
	}

	@Override
	public void requestFocus() {
		this.autoView.requestFocus();
	}

	@Override
	public void removeFocus() {
	}

	@Override
	public void setDescription(String value) {
		this.description = value;
		// An empty text or the literal string "null" keeps the description view out of the layout.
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
	 * Returns "" when the profile JSON does not parse or lacks the key, which loadMember then
	 * turns into one empty suggestion.
	 */
	private String getMemberData(String variable, String json) {
		String result = "";

		try {
			JSONObject jsn = new JSONObject(json);
			if (jsn.has(variable))
				result = jsn.getString(variable);
		}
		catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e(TAG, "getMemberData");
		}
		return result;

	}

	/**
	 * Removes every bracket and splits on dots, so "[member.Skills]" becomes {"member","Skills"};
	 * callers take index 1.
	 */
	public String[] getStringSplit(String val) {
		val = val.replace("[", "");
		val = val.replace("]", "");
		String[] str = val.split("\\.");

		return str;
	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public void setSource(String source) {
		this.source = source;

	}

	public ArrayAdapter<String> getAdapter() {
		return _adapter;
	}

	public boolean isForceSelection() {
		return isForceSelection;
	}

	public void setForceSelection(boolean isForceSelection) {
		this.isForceSelection = isForceSelection;
	}

	/***
	 * Class handles sub item selection events
	 * 
	 */
	class SelectionHandler implements AdapterView.OnItemSelectedListener {
		protected FormWidget _widget;

		public SelectionHandler(FormWidget widget) {
			if (AppConf.DEBUG)
				Log.i(this.getClass().getName(), widget.getDisplayText());
			_widget = widget;
		}

		/**
		 * _handler comes from FormWidget; without a toggle handler set, selections here do
		 * nothing.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
				long id) {
			if (_handler != null)
				_handler.toggle(_widget);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {}
	}

}
