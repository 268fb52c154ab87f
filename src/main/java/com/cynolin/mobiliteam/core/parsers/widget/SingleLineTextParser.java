/*
 * Turns one single-line text field definition from a form's JSON into a flat widget data object of
 * type "string". getWidgetDataObject reads the top-level id, Name, Sequence and Status, then the
 * Settings object and its "en" block. Each key is copied only when it is present, so a missing key
 * keeps its default. The collected values go into a map under the client's key names, and the
 * inherited writeJSON turns that map into the returned JSONObject. Any failure is rethrown as a
 * WidgetParsingException that names this parser's type.
 */
package com.cynolin.mobiliteam.core.parsers.widget;

import android.util.Log;

import com.cynolin.mobiliteam.core.exception.WidgetParsingException;
import com.cynolin.mobiliteam.core.parsers.factory.WidgetDataObjectParser;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every value lives in locals, so nothing carries over between calls and one instance can parse
 * many fields in turn.
 */
public class SingleLineTextParser extends WidgetDataObjectParser {

	@Override
	public JSONObject getWidgetDataObject(JSONObject _field) throws WidgetParsingException {

		if(AppConf.DEBUG){
			Log.i("FORM", "Single Line Text: " + _field);
		}
		// These are the defaults for keys the input lacks: empty strings and false, except the two
		// styles objects and the validation pair, which start null.
		String id = "", controlname = "", priority = "", label = "";
		String defaultvalue = "", description = "";
		boolean required = false;
		String restriction = "";
		String status = "";
		String type;
		String hint;
		boolean isHidden = false;
		JSONObject styles = null;
		JSONObject styles_en = null;
		String keypad = "";
		String restriction_regex = "";
		String restriction_error = "";
		boolean canEdit = false;
		boolean readOnly = false;
		String maxLength = "";
		String minLength = "";
		String validationExpression = null;
		String validationMessage = null;
		String valueProperty = "";
		try {

			// The id key is lower case, while the other top-level keys (Name, Sequence, Status)
			// are capitalised. has() guards each read.
			if (_field.has("id"))
				id = _field.getString("id");

			if (_field.has("Name"))
				controlname = _field.getString("Name");

			if (_field.has("Sequence"))
				priority = _field.getString("Sequence");

			if (_field.has("Settings")) {
				JSONObject settings = _field.getJSONObject("Settings");

				// Locale-specific text sits under Settings.en; no other locale block is read.
				if (settings.has("en"))
				{
					JSONObject en = settings.getJSONObject("en");

					if (en.has("label"))
						label = en.getString("label");

					if (en.has("value"))
						defaultvalue = en.getString("value");

					if (en.has("description"))
						description = en.getString("description");

					if (en.has("styles"))
						styles_en = en.getJSONObject("styles");
				}

				if (settings.has("keypad"))
					keypad = settings.getString("keypad");

				if (settings.has("restriction_regex"))
				{
					// A restriction_regex whose text is "null" counts as absent, so the empty
					// default is kept instead of that word becoming the pattern.
					String jsonString = settings.getString("restriction_regex");
					if (!"null".equals(jsonString))
						restriction_regex = jsonString;
				}

				if (settings.has("restriction_error"))

					restriction_error = settings.getString("restriction_error");

				// getBoolean throws a JSONException for a value that is neither a boolean nor the
				// text true or false; the catch at the end wraps it.
				if (settings.has("canEdit"))
					canEdit = settings.getBoolean("canEdit");

				if (settings.has("required"))
					required = settings.getBoolean("required");

				if (settings.has("valueProperty"))
					valueProperty = settings.getString("valueProperty");

				if (settings.has("restriction"))
					restriction = settings.getString("restriction");

				if (settings.has("styles"))
					styles = settings.getJSONObject("styles");

				if (settings.has("isHidden"))
					isHidden = settings.getBoolean("isHidden");

				if (settings.has("readOnly"))
					readOnly = settings.getBoolean("readOnly");

				if (settings.has("min_length"))
					minLength = settings.getString("min_length");

				if (settings.has("max_length"))
					maxLength = settings.getString("max_length");

				// The validation expression and message stay null when absent, unlike the other
				// strings, which default to empty.
				if (settings.has("validation_expression"))
					validationExpression = settings.getString("validation_expression");

				if (settings.has("validation_message"))
					validationMessage = settings.getString("validation_message");
			}

			if (_field.has("Status"))
				status = _field.getString("Status");

			// The output type is fixed for this parser, and hint is always empty.
			type = "string";
			hint = "";

			Map<String, Object> widgetDataObjectMap = new HashMap<String, Object>();
			widgetDataObjectMap.put("type", type);
			widgetDataObjectMap.put("id", id);
			widgetDataObjectMap.put("defaultvalue", defaultvalue);
			widgetDataObjectMap.put("priority", priority);
			widgetDataObjectMap.put("hint", hint);
			// The English label goes out under "name", while the input's Name goes out as
			// "controlname".
			widgetDataObjectMap.put("name", label);
			widgetDataObjectMap.put("controlname", controlname);
			widgetDataObjectMap.put("description", description);
			widgetDataObjectMap.put("required", required);
			widgetDataObjectMap.put("valueProperty", valueProperty);
			widgetDataObjectMap.put("restriction", restriction);
			widgetDataObjectMap.put("status", status);
			widgetDataObjectMap.put("styles", styles);
			widgetDataObjectMap.put("styles_en", styles_en);
			widgetDataObjectMap.put("keypad", keypad);
			widgetDataObjectMap.put("restriction_regex", restriction_regex);
			widgetDataObjectMap.put("restriction_error", restriction_error);
			widgetDataObjectMap.put("isHidden", isHidden);
			widgetDataObjectMap.put("canEdit", canEdit);
			widgetDataObjectMap.put("readOnly", readOnly);
			widgetDataObjectMap.put("min_length", minLength);
			widgetDataObjectMap.put("max_length", maxLength);
			// These two output keys contain a space, so readers must look them up exactly as
			// written.
			widgetDataObjectMap.put("Validation Expression", validationExpression);
			widgetDataObjectMap.put("Validation Message", validationMessage);

			return writeJSON(widgetDataObjectMap);
		} catch (Exception e) {
			// Catching Exception also wraps runtime errors, such as a null _field, so this method
			// fails only with WidgetParsingException.
			throw new WidgetParsingException("Error while Parsing widget type : " + getName(), e);

		}

	}

	@Override
	public String getName() {
		return "SingleLineText";
	}

}
