/*
 * Parses a JSON array string into ObjectTypeClass items, passing the string form of each element
 * to the ObjectTypeClass constructor.
 */
package com.cynolin.mobiliteam.core.parsers;

import com.cynolin.mobiliteam.core.domain.ObjectTypeClass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ObjectTypeParser {
	private static String TAG = "ObjectTypeParser";
	List<ObjectTypeClass> objectTypeList;

	public ObjectTypeParser(String stringJson) {
		try {
			JSONArray jarray = new JSONArray(stringJson);
			// The list is created only after the array parses. Unparseable input therefore leaves
			// getObjectType returning null, while a later error keeps the items built so far.
			objectTypeList = new ArrayList<ObjectTypeClass>();
			for (int i = 0; i < jarray.length(); i++) {
				ObjectTypeClass obj = new ObjectTypeClass(jarray.getString(i));
				objectTypeList.add(obj);
			}
		} catch (Exception e) {
		}
	}

	public List<ObjectTypeClass> getObjectType() {
		return objectTypeList;
	}
}
