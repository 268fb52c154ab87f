/*
 * Cuts the leading JSON object out of a text by parsing it and counting the characters left after
 * it: for {"a":1} xy, 3 characters remain and the first 7 are returned. A text that does not start
 * with a valid object throws JSONException.
 */
package com.cynolin.mobiliteam.core.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Text that starts with a JSON object.
 */
public class JsonText {

	/**
	 * The object's text as it stands at the start of text, spacing and escapes kept: for
	 * {"a": "b\/c"} rest, that is {"a": "b\/c"}.
	 */
	public static String leadingObject(String text) throws JSONException {
		JSONTokener tokener = new JSONTokener(text);
		new JSONObject(tokener);
		int rest = 0;
		for (; tokener.more(); rest++)
			tokener.next();
		return text.substring(0, text.length() - rest);
	}
}
