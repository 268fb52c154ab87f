/*
 * Wraps one stored object record for lookups. The constructor copies ID, title, descriptions, type
 * ID, key and edit flag from an ObjectDetailClass, then flattens the top level of its JSON body
 * into datamap. Lookups reparse the nested JSON kept there: Addresses and ContactDetails are
 * arrays matched by category, and Fields is an array matched by Name. getField also reads the
 * object type's MetadataFields through DatabaseHandler, using the held Context, so that
 * child-object fields resolve to the linked records. Most lookups log their errors and return an
 * empty or partial result.
 */
package com.cynolin.mobiliteam.lib_persistence.utils;

import android.content.Context;
import android.util.Log;

import com.cynolin.mobiliteam.core.domain.ObjectDetailClass;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectDetailDb implements Serializable {
	String type = "";
	String description1 = "";
	String description2 = "";
	String title = "";
	String ID = "";
	String typeID = "";
	String key = "";
	private boolean canEdit = false;

	/** Not serialized: a Context cannot be. */
	transient Context context;

	/**
	 * Top-level body keys mapped to their values as text; Addresses, ContactDetails and Fields
	 * stay JSON strings here.
	 */
	HashMap<String, String> datamap;
	/**
	 * Key names used for the entries that isChildObject puts into its CHILDOBJECT array.
	 */
	public static final String KEY_ID = "keyID";
	public static final String TYPE_ID = "typeID";

	/**
	 * datamap is created before anything can throw, so it is non-null even when the copy or the
	 * body parse fails; it then holds only the keys read before the failure.
	 */
	public ObjectDetailDb(final ObjectDetailClass objclass,final Context context) {
		try {
			this.context = context;
			datamap = new HashMap<String, String>();
			setID(objclass.getID());
			setTitle(objclass.getTitle());
			setCanEdit(objclass.isCanEdit());
			setDescription1(objclass.getDescription1());
			setDescription2(objclass.getDescription2());
			setTypeID(objclass.getTypeID());
			setKey(objclass.getKey());

			String metadata = objclass.getBody();
			JSONObject metajson = new JSONObject(metadata);
			Iterator<?> itr = metajson.keys();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				// toString keeps nested objects and arrays as JSON text and turns numbers and
				// booleans into their literal text.
				String value = metajson.get(key).toString();
				datamap.put(key, value);
			}
		} catch (Exception e) {
			if (AppConf.DEBUG) Log.e("OBJECTDETAIL", "ObjectDetailDb/constructor: " + e.toString());
		}
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(final boolean canEdit) {
		this.canEdit = canEdit;
	}

	// --------------General Methods
	// start-----------------------------------------------------

	// Looks the key up in the addresses, then the contact details, then the fields
	public String findValue(String category, String key) {
		String result = "";

		try {
			result = getAdresses(category, key);
			// Each fallback runs when the previous result is null, empty or the text "null". The
			// contact step matches on category alone and ignores key, and whatever the last step
			// returns, even "null", is passed back.
			if (result == null || result.equals("")
					|| result.equals("null")) {
				result = getContactDetail(category);

				if (result == null || result.equals("")
						|| result.equals("null")) {
					result = getField(key);
					if (result == null || result.equals("")
							|| result.equals("null")) {
					} else {
					}
				}
			}
		} catch (Exception e) {
			if (AppConf.DEBUG) Log.e("OBJECTDETAIL", "ObjectDetailDb/findValue: " + e.toString());
		}
		return result;
	}

	public String getAdresses(final String addresscatogory, final String key) {
		String result = "";
		try {
			// get matches the Addresses key ignoring case; if it is absent, the empty string fails
			// to parse as a JSONArray and the result stays empty.
			String addresses = get("Addresses");
			JSONArray array = new JSONArray(addresses);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				String addCat = json.getString("AddressCategory").replace(" ",
						"");
				String addCatogory = addresscatogory.replace(" ", "");
				// Categories are compared with spaces removed and case ignored, so "Home Address"
				// matches "homeaddress", and the last matching entry wins. A key absent from that
				// entry makes result null, which findValue treats as not found.
				if (addCat.equalsIgnoreCase(addCatogory)) {
					Map<String, String> addressmap = makeDataMap(json
							.toString());
					String matchingkey = getMatchingKey(key, addressmap);
					result = addressmap.get(matchingkey);
				}
			}
		} catch (Exception e) {
			if (AppConf.DEBUG) Log.e("OBJECTDETAIL", "ObjectDetailDb/getAdress: " + e.toString());
		}
		return result;
	}

	public String getContactDetail(final String contactDetailType) {
		String result = "";
		try {
			String contact = get("ContactDetails");
			JSONArray array = new JSONArray(contact);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				String contCat = json.getString("ContactDetailType").replace(
						" ", "");
				String contactdetailtype = contactDetailType.replace(" ", "");
				// Uses the same space- and case-insensitive match as getAdresses and returns the
				// entry's Value member; the last matching entry wins.
				if (contCat.equalsIgnoreCase(contactdetailtype)) {
					Map<String, String> contdata = makeDataMap(json.toString());
					result = contdata.get("Value");
				}
			}
		} catch (Exception e) {
			if (AppConf.DEBUG) Log.e("OBJECTDETAIL", "ObjectDetailDb/getContactDetail: "+ e.toString());
		}
		return result;
	}

	/** Whether each value, ignoring case, is that of this object's field named by its key. */
	public boolean matchesFields(Map<String, String> values) {
		// An empty map yields true. The loop stops at the first value that differs, and each check
		// may query the database through getField.
		for (Map.Entry<String, String> value : values.entrySet())
			if (!value.getValue().equalsIgnoreCase(getField(value.getKey())))
				return false;
		return true;
	}

	public String getField(String key) {
		String result = "";
		// Unlike get, this reads the exact key "Fields", with no case-insensitive matching.
		String field = datamap.get("Fields");
		// A body without Fields has no field to find.
		if (field == null)
			return result;
		try {
			JSONArray array = new JSONArray(field);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String name = obj.getString("Name").replace(" ", "");
				key = key.replace(" ", "");
				// Names are compared without spaces and ignoring case; when several fields match,
				// the last one sets the result.
				if (name.equalsIgnoreCase(key)) {
					// A field declared as a ChildObject control returns isChildObject's
					// CHILDOBJECT JSON instead of its stored Value. Any other field, or a type
					// lookup that fails, falls back to Value.
					String meta=isChildObject(name,key);
					if(meta!=null && !meta.equals("")){
						result=meta;
					}else{
						String Value = obj.getString("Value");
						result = Value;	
					}					
				}
			}
		} catch (JSONException e) {
			if (AppConf.DEBUG) Log.e("OBJECTDETAIL", "ObjectDetailDb/getField: " + e.toString());
		}
		return result;
	}

	public String getAllFields() {		
		return datamap.get("Fields");
	}
	
	/**
	 * Does the same search as getField but returns the stored Value. isChildObject reads the raw
	 * foreign keys through it, which keeps that lookup from calling back into isChildObject.
	 */
	public String getFieldPrivate(String key) {
		String result = "";
		String field = datamap.get("Fields");
		// A body without Fields has no field to find.
		if (field == null)
			return result;
		try {
			JSONArray array = new JSONArray(field);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String name = obj.getString("Name").replace(" ", "");
				key = key.replace(" ", "");
				if (name.equalsIgnoreCase(key)) {
					String Value = obj.getString("Value");
					result = Value;						
				}
			}
		} catch (JSONException e) {
			if (AppConf.DEBUG) Log.e("OBJECTDETAIL", "ObjectDetailDb/getField: " + e.toString());
		}
		return result;
	}

	public List<String> getAdressCategories() {
		// The list exists before anything can throw, so the result is never null. Missing or
		// malformed Addresses give an empty list, and a bad entry cuts the list short.
		List<String> categoryList = null;
		try {
			categoryList = new ArrayList<String>();

			JSONArray addresses = new JSONArray(get("Addresses"));
			for (int i = 0; i < addresses.length(); i++) {
				categoryList.add(addresses.getJSONObject(i).getString(
						"AddressCategory"));
			}
			return categoryList;
		} catch (Exception e) {
			if (AppConf.DEBUG) Log.e("OBJECTDETAIL", e.toString());
		}
		return categoryList;
	}

	public String get(final String key) {
		String result = "";
		try {
			if (datamap != null) {
				// Resolves the key ignoring case, so get("addresses") finds an "Addresses" entry;
				// an absent key gives an empty string.
				String mapKey = getMatchingKey(key);
				if (datamap.containsKey(mapKey)) {
					result = datamap.get(mapKey);
				}
			}
		} catch (Exception e) {
			if (AppConf.DEBUG) Log.e("OBJECTDETAIL", "ObjectDetailDb/get: " + e.toString());
		}
		return result;
	}

	public String get(final String outerKey, final String innerKey) {
		String result = "";
		try {
			// Reads innerKey only from the first element of the outerKey array. An absent key, an
			// empty array or a missing member gives an empty string.
			JSONArray arr = new JSONArray(get(outerKey));
			JSONObject addressObj = arr.getJSONObject(0);
			result = addressObj.getString(innerKey);
		} catch (Exception e) {
			if (AppConf.DEBUG) Log.e("OBJECTDETAIL", e.toString());
		}
		return result;
	}

	/**
	 * Scans every key and keeps the last case-insensitive match, so which of several keys
	 * differing only in case wins depends on HashMap order. With no match the input comes back
	 * unchanged, and the map lookup then finds nothing.
	 */
	private String getMatchingKey(final String artificalkey) {
		String result = artificalkey;
		Set<String> set = datamap.keySet();
		Iterator<?> itr = set.iterator();
		while (itr.hasNext()) {
			String realKey = itr.next().toString();
			if (realKey.equalsIgnoreCase(artificalkey)) {
				result = realKey;
			}
		}
		return result;
	}

	private String getMatchingKey(final String artificalkey,
			final Map<String, String> datamap) {
		String result = artificalkey;
		Set<String> set = datamap.keySet();
		Iterator<?> itr = set.iterator();
		while (itr.hasNext()) {
			String realKey = itr.next().toString();
			if (realKey.equalsIgnoreCase(artificalkey)) {
				result = realKey;
			}
		}
		return result;
	}

	/**
	 * Flattens one JSON object to a string map as the constructor does; text that fails to parse
	 * yields an empty map.
	 */
	private Map<String, String> makeDataMap(final String metadata) {
		Map<String, String> subdatamap = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(metadata);
			Iterator<?> itr = json.keys();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				String value = json.get(key).toString();
				subdatamap.put(key, value);
			}
		} catch (JSONException e) {
			if (AppConf.DEBUG) e.printStackTrace();
		}
		return subdatamap;
	}

	// --------------------Getter Setter---------------------------------------------------------------

	public HashMap<String, String> getDataMap() {
		return datamap;
	}

	public void setDatamap(final HashMap<String, String> datamap) {
		this.datamap = datamap;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getDescription1() {
		return description1;
	}

	public void setDescription1(final String description1) {
		this.description1 = description1;
	}

	public String getDescription2() {
		return description2;
	}

	public void setDescription2(final String description2) {
		this.description2 = description2;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getID() {
		return ID;
	}

	public void setID(final String iD) {
		this.ID = iD;
	}

	public String getTypeID() {
		return typeID;
	}

	public void setTypeID(final String typeID) {
		this.typeID = typeID;
	}

	public void setKey(final String key) {
		this.key = key;

	}

	public String getKey() {
		return this.key;
	}

	// Returns {"CHILDOBJECT": [...]} with type and key of the linked objects, or "" if the field is no child object
	private String isChildObject(String name, String key_parent){
		// Keeps the last ChildObject control named key_parent. useControl starts as an empty
		// control whose type is "", so a field with no such control fails the type test below and
		// gives an empty result.
		String result = "";
		try{
			String Tpid = this.getTypeID();
			List<ObjectTypeControl> controls = this.getObjectTypeControls();
			String KeyId = this.getKey();
			ObjectTypeControl useControl=new ObjectTypeControl();
			for(ObjectTypeControl obj:controls){
				String Type=obj.type;
				if(Type.equalsIgnoreCase("ChildObject") && obj.name.equalsIgnoreCase(key_parent)){
					useControl = obj;
				}
			}			
			
			if(useControl!=null){
				if(useControl.type.equalsIgnoreCase("ChildObject") && useControl.name.equalsIgnoreCase(key_parent)){
					// A raw value such as "[12, 15]" is split into "12" and "15", and each is
					// looked up as a record of the control's object type. Only records found are
					// added, as JSON objects. The array goes in as a string, so the result reads
					// {"CHILDOBJECT":"[...]"}, and it is non-empty even when no key resolves.
					String value = getFieldPrivate(key_parent);
					String[] foreignkey = getStringSplit(value);
					DatabaseHandler dbHandler=new DatabaseHandler(context);
					JSONArray resultArray=new JSONArray();
					for(String str:foreignkey){
						ObjectDetailDb oddb = dbHandler.getObjectInstanceBy_KEY(useControl.ObjectTypeID, str);
						if(oddb!=null){
							JSONObject resultjson=new JSONObject();
							resultjson.put(TYPE_ID, oddb.getTypeID());
							resultjson.put(KEY_ID, oddb.getKey());
							resultArray.put(resultjson);	
						}//end if
					}//end for
					result = new JSONObject().put("CHILDOBJECT", resultArray.toString()).toString();
				}else{
					result="";
				}//end if
			} else{
				result="";	
			}	//end if null check		
				
		} catch(Exception e){
			if (AppConf.DEBUG) Log.e("ObjectDetailDb", "isChildObject/Error:" + e.toString());
		}
		return result;
	}
	
	/**
	 * Loads this object's type record by typeID through a new DatabaseHandler; any exception gives
	 * null.
	 */
	public ObjectTypeDB getObjectTypeDB(){
		ObjectTypeDB result = null;
		try{
			String typeID = this.getTypeID();
			DatabaseHandler dbHandler=new DatabaseHandler(context);
			ObjectTypeDB objtypedb = dbHandler.getObjectType(typeID);
			result=objtypedb;
		}catch(Exception e){
			if (AppConf.DEBUG) Log.e("ObjectDetailDb", "getObjectTypeDB /Exceptions:" + e.toString());
		}
		return result;
	}
		
	/**
	 * Builds one control per MetadataFields entry in the type's Detail JSON, with absent members
	 * as empty strings. Settings is itself JSON text whose objecttype member gives ObjectTypeID. A
	 * null type, an empty or "null" Detail, or a missing array gives an empty list; a malformed
	 * entry keeps the controls built before it.
	 */
	private List<ObjectTypeControl> getObjectTypeControls(){
		List<ObjectTypeControl> result = new ArrayList<ObjectTypeControl>();
		try{
			ObjectTypeDB obtdb = this.getObjectTypeDB();
			String metaData = obtdb.getDetail();
			if(metaData!=null && !metaData.equals("") && !metaData.equals("null")){
				JSONObject json=new JSONObject(metaData);				
				if(json.has("MetadataFields")){
					JSONArray jarray = json.getJSONArray("MetadataFields");
					for(int i=0;i<jarray.length();i++){
						JSONObject jcontrol=jarray.getJSONObject(i);
						ObjectTypeControl control=new ObjectTypeControl();
						control.ID=jcontrol.has("ID")?jcontrol.getString("ID"):"";
						control.name=jcontrol.has("Name")?jcontrol.getString("Name"):"";
						control.status=jcontrol.has("Status")?jcontrol.getString("Status"):"";
						control.type=jcontrol.has("Type")?jcontrol.getString("Type"):"";
						control.sequence=jcontrol.has("Sequence")?jcontrol.getString("Sequence"):"";
						String Settings = jcontrol.has("Settings")?jcontrol.getString("Settings"):"";
						
						if(!Settings.equals("")){
							JSONObject settings=new JSONObject(Settings);
							control.ObjectTypeID=settings.has("objecttype")?settings.getString("objecttype"):"";
						}
						result.add(control);
					}
				}
			}			
		}catch(Exception e){
			if (AppConf.DEBUG) Log.e("ObjectDetailDb", "getObjectTypeControls /Exceptions:" + e.toString());
		}
		return result;
	}
	
	/**
	 * Returns control names in MetadataFields order; the list is empty when the type or its
	 * metadata cannot be read.
	 */
	public List<String> getAllControlNames(){
		List<String> list=new ArrayList<String>();
		List<ObjectTypeControl> controls = this.getObjectTypeControls();
		for(ObjectTypeControl control:controls){
			list.add(control.name);
		}
		return list;
	}
	
	/**
	 * Removes brackets and every space, then splits on commas: "[12, 15]" gives {"12", "15"}, and
	 * an empty string gives one empty element.
	 */
	public String[] getStringSplit(String val){
		val = val.replace("[", "");
		val = val.replace("]","");
		val = val.replace(" ", "");
		return val.split(",");
	}
	/**
	 * One parsed MetadataFields entry; ObjectTypeID names the type of the linked records for
	 * ChildObject controls.
	 */
	class ObjectTypeControl {	
		
		String name="";
		String ID = "";
		String status = "";
		String type = "";
		String sequence = "";
		String ObjectTypeID = "";
		
	}
}
