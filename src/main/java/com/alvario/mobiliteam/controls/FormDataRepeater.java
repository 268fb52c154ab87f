/*
 * Builds a vertical list of label and value rows for one stored object. setObjectInstance parses
 * the object's "Fields" JSON array into FieldObject entries and inflates one row per entry,
 * reading each row's value from the object by field name. A value containing "CHILDOBJECT" is read
 * as JSON holding keyID and typeID pairs. Each pair found in the local database becomes a linked
 * row whose button opens RepeaterActivity for that child object. The context passed in must be an
 * Activity, because the constructor casts it to one.
 */
package com.alvario.mobiliteam.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;
import com.alvario.mobiliteam.R;
import com.alvario.mobiliteam.RepeaterActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormDataRepeater {

	private View parentView;
	Context context;

	LayoutInflater inflater;
	/**
	 * Created empty in the constructor; every call to setObjectInstance appends more rows to it
	 * without clearing earlier ones.
	 */
	private LinearLayout RepeaterVeiw;
	private ObjectDetailDb objectInstance;
	private List<FieldObject> fieldList;
	private static String Tag = "DataRepeater";

	public static String Type_Object = "object";
	public static String Type_Task = "task";

	private int Type = 0;
	private String ObjectTypeID = "";
	private String ObjectInstanceID = "";

	/**
	 * A context that is not an Activity throws ClassCastException here.
	 */
	public FormDataRepeater(Context context) {
		this.context = (Activity) context;

		RepeaterVeiw = new LinearLayout(context);

		inflater = ((Activity) context).getLayoutInflater();

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		RepeaterVeiw.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		RepeaterVeiw.setOrientation(LinearLayout.VERTICAL);

	}

	private View getView(String displayName, String value) {
		View layout = inflater.inflate(R.layout.objectdetail_fragment_field,
				null);
		TextView header = (TextView) layout.findViewById(R.id.txt_title);
		TextView content = (TextView) layout.findViewById(R.id.txt_value);
		header.setText(displayName);
		content.setText(value);

		return new View(context);

	}

	/**
	 * The shown value comes from objectInstance.getField(fo.name), not from fo.value.
	 */
	private View getView(FieldObject fo) {
		View layout = ((Activity) context).getLayoutInflater().inflate(
				R.layout.objectdetail_fragment_field, null);
		TextView header = (TextView) layout.findViewById(R.id.txt_title);
		TextView content = (TextView) layout.findViewById(R.id.txt_value);
		LinearLayout middle_layout = (LinearLayout) layout
				.findViewById(R.id.layout_middle);
		header.setText(fo.displayName);
		String value = objectInstance.getField(fo.name);
		// Matches on a plain substring, so any value that mentions CHILDOBJECT is parsed as JSON
		// and its text row is hidden in favour of the link rows.
		if (value.contains("CHILDOBJECT")) {

			middle_layout.addView(getLinkViewObject(value));
			content.setVisibility(View.GONE);
		} else {
			content.setText(value);
		}

		return layout;

	}

	public View getRepeaterView() {
		return RepeaterVeiw;
	}

	/**
	 * If "Fields" is not a valid JSON array, the exception is caught and the container comes back
	 * with no new rows.
	 */
	public View setObjectInstance(ObjectDetailDb objectinstance) {

		this.objectInstance = objectinstance;
		try {
			JSONArray objDetailFields = new JSONArray(
					objectInstance.get("Fields"));
			fieldList = getFieldObjectList(objDetailFields);
			for (FieldObject fo : fieldList) {
				View view = getView(fo);
				RepeaterVeiw.addView(view);
			}
		} catch (JSONException e) {
			if (AppConf.DEBUG) {
				e.printStackTrace();
			}
		}

		return RepeaterVeiw;
	}

	private View getLinkViewObject(String value) {
		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Sets a horizontal inset of 17 pixels on each side.
		lp.setMargins(17, 0, 17, 0);
		layout.setLayoutParams(lp);
		layout.setOrientation(LinearLayout.VERTICAL);
		try {
			JSONObject json = new JSONObject(value);
			// The CHILDOBJECT entry is read as a string and parsed again, e.g.
			// {"CHILDOBJECT":"[{\"keyID\":\"7\",\"typeID\":\"3\"}]"} leads to one lookup,
			// getObjectInstanceBy_KEY("3", "7").
			String strarray = json
					.getString("CHILDOBJECT");
			JSONArray array = new JSONArray(strarray);

			for (int i = 0; i < array.length(); i++) {

				JSONObject js = array.getJSONObject(i);
				String keyID = "", typeID = "";

				keyID = js.has("keyID") ? js
						.getString("keyID") : "";
				typeID = js.has("typeID") ? js
						.getString("typeID") : "";

				// Entries missing either id are skipped, as are ids with no matching stored
				// object, so no placeholder row is shown.
				if (!keyID.equals("") && !typeID.equals("")) {
					DatabaseHandler dbHandler = new DatabaseHandler(context);
					ObjectDetailDb object = dbHandler
							.getObjectInstanceBy_KEY(typeID, keyID);
					if (object != null) {
						LinkView_Object lvo = new LinkView_Object(context,
								object);
						View view = lvo.getView();
						layout.addView(view);
					}

				}
			}

		} catch (JSONException e) {
			if (AppConf.DEBUG) {
				e.printStackTrace();
			}
		}

		return layout;
	}

	/**
	 * Renders one child object as its title plus a button that opens that object in
	 * RepeaterActivity.
	 */
	class LinkView_Object {

		Context c;
		ObjectDetailDb object;
		String typeID, keyID;

		public LinkView_Object(Context c, ObjectDetailDb object) {
			this.c = c;
			this.object = object;
			// The ids are captured now, and the click handler uses these copies instead of the
			// button's tag.
			this.typeID = object.getTypeID();
			this.keyID = object.getKey();
		}

		public View getView() {
			RelativeLayout sub_layout = (RelativeLayout) inflater.inflate(
					R.layout.text_button_view, null);
			TextView txt = (TextView) sub_layout.findViewById(R.id.txt_text);
			txt.setText(object.getTitle());
			ImageButton button = (ImageButton) sub_layout
					.findViewById(R.id.btn_button);

			button.setTag(object);

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Starts the activity from the outer repeater's context, not from the field c.
					Intent intent = new Intent(context, RepeaterActivity.class);
					intent.putExtra("type", "object");
					new Bundle();
					intent.putExtra("typeID", typeID);
					intent.putExtra("keyID", keyID);
					context.startActivity(intent);
				}

			});

			return sub_layout;
		}

	}

	/**
	 * Keys that are absent become empty strings. An exception ends the loop and returns the
	 * entries parsed up to that point.
	 */
	private List<FieldObject> getFieldObjectList(JSONArray array) {

		List<FieldObject> list = new ArrayList<FormDataRepeater.FieldObject>();

		try {
			for (int i = 0; i < array.length(); i++) {
				FieldObject fo = new FieldObject();
				JSONObject js = array.getJSONObject(i);
				fo.name = js.has("Name") ? js
						.getString("Name") : "";
				fo.displayName = js
						.has("DisplayName") ? js
						.getString("DisplayName")
						: "";
				fo.value = js.has("Value") ? js
						.getString("Value") : "";
				list.add(fo);
			}
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(Tag, "getFieldObjectList: " + e.toString());
			}
		}

		return list;
	}

	class FieldObject {
		/**
		 * name defaults to "" so that getField gets a non-null key even for an object built
		 * without parsing.
		 */
		String name = "", value;
		String displayName;
	}
}
