/*
 * Converts a server profile JSON into client form data by passing each metadata field to the
 * inherited doConversion, which fills profileFormData. It then adds a meta entry that names the
 * form Profile. On a JSON error the partly filled object is still returned.
 */
package com.cynolin.mobiliteam.core.parsers;

import android.util.Log;

import com.cynolin.mobiliteam.core.exception.MTException;
import com.cynolin.mobiliteam.core.util.AppConf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDataAdaptor extends DataAdaptor {

	private String TAG = getClass().getName();

	@Override
	public JSONObject getJsonData(JSONObject serverJSON) {
		JSONObject profileFormData = new JSONObject();
		try {
			JSONObject fields = null;
			// isNull is true both for an absent key and for JSON null, so either case falls back
			// to the top-level Metadata. If that is also missing, getJSONObject throws and the
			// result stays empty.
			if (serverJSON.isNull("Member") == false) {
				fields = serverJSON.getJSONObject("Member").getJSONObject(
						"Metadata");
			} else {
				fields = serverJSON.getJSONObject("Metadata");
			}

			if (null != fields) {
				try {
					// A missing MetadataFields key throws JSONException here, which skips the meta
					// entry. A single object there is converted as the one field.
					Object ofield = fields.get("MetadataFields");
					if (ofield instanceof JSONArray) {
						JSONArray fieldsArray = fields
								.getJSONArray("MetadataFields");

						// A field that fails with MTException is logged and skipped, so the
						// remaining fields still convert.
						for (int i = 0; i < fieldsArray.length(); i++) {
							JSONObject _field = fieldsArray.getJSONObject(i);
							try {
								doConversion(_field, profileFormData);
							} catch (MTException e) {
								if (AppConf.DEBUG)
									Log.e("MTException ", e.getMessage());
							}
						}
					} else {
						if (AppConf.DEBUG)
							Log.d(TAG, "JSONObject occured while JSON conversion : ");
						JSONObject field = fields
								.getJSONObject("MetadataFields");
						doConversion(field, profileFormData);

					}
				} catch (MTException e) {
					if (AppConf.DEBUG)
						Log.e(TAG,
								"Error occured while JSON conversion : "
										+ e.getMessage());

				}

				// This step is reached only when MetadataFields exists and no JSONException was
				// thrown above.
				JSONObject meta = new JSONObject();
				meta.put("type", "meta");
				meta.put("name", "Profile");
				profileFormData.put("meta", meta);

			}
		} catch (JSONException e) {
			if (AppConf.DEBUG)
				Log.e(TAG,
						"Error occured while JSON conversion : "
								+ e.getMessage(), e);
		}
		return profileFormData;
	}

}
