/*
 * Turns server JSON text into DataList and DataListItem objects, and builds small JSON request
 * bodies. getDataListArray accepts one list object or an array of them and hands each one to
 * getDataList, which fills the instance fields ID, Name, Version, UpdatedOn, HasHashCode and
 * isDeleted before it builds the DataList. parseList reads only list headers, parseListItem reads
 * only items, and getUpdatedOn and getVersion read a single header value. All of these methods
 * write the same header fields, so a key missing from one object keeps the value left by the
 * previous parse on this instance, and concurrent use of one instance mixes values between lists.
 */
package com.cynolin.mobiliteam.core.parsers;

import android.util.Log;

import com.cynolin.mobiliteam.core.domain.DataList;
import com.cynolin.mobiliteam.core.domain.DataListItem;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParserDataList {

	private final String TAG = this.getClass().getName();
	private String ID = "";
	private String Name = "";
	private int Version = 0;
	private String UpdatedOn = "";
	private String Type = "";
	/**
	 * Filled from the JSON key "HasCode", not "HasHashCode".
	 */
	private boolean HasHashCode;
	private ArrayList<DataListItem> list;
	private DataListItem dataitem;
	private DataList datalist;
	private JSONObject refobj;

	private boolean isDeleted;
	/**
	 * Attribute map for the item that getDataList is building; it is set back to null after each
	 * item is added.
	 */
	HashMap<String, String> ref;

	/**
	 * Returns an empty list when the text is neither an object nor an array, and returns the lists
	 * gathered so far when a later step throws.
	 */
	public List<DataList> getDataListArray(String result) {
		Date datestart = new Date();
		if (AppConf.DEBUG) Log.i(TAG, "in to getDataListArray()");
		if (AppConf.DEBUG) Log.i(TAG, "LIST RECIVED: \n"+result);

        ArrayList<DataList> list=new ArrayList<DataList>();
		try {
			// nextValue reads only the first JSON value, and its type decides whether one list or
			// many are parsed.
			Object jobj=new JSONTokener(result).nextValue();
            if(jobj instanceof JSONObject) {
                //In this case we have a single dataItem/List object, rather than an array of it.
                if(AppConf.DEBUG) Log.d("LIST", "getDatalistArray: is instance of JSONObject ");
                JSONObject jsonobj=(JSONObject)jobj;
                // getDataList returns null on failure, and that null is still added to the result.
                DataList dlist=getDataList(jsonobj);
                list.add(dlist);
            } else if(jobj instanceof JSONArray ) {
                JSONArray jArray=(JSONArray)jobj;
                if(AppConf.DEBUG) Log.i("LISTCOUNT", "JsonParserDataList/getDataListArray-Array count:"+ jArray.length());
                for (int i = 0; i < jArray.length(); i++) {
                    try {
                    // A non-object element throws here; the inner catch skips only that element
                    // and the loop goes on.
                    JSONObject jojbA = jArray.getJSONObject(i);

                    DataList dlist = getDataList(jojbA);
                    list.add(dlist);
                    if (AppConf.DEBUG) Log.i(TAG, "Added " + i + " List");
                    if (AppConf.DEBUG) Log.i("LIST", "Added " + i + " List");

                } catch (JSONException e) {
                    if (AppConf.DEBUG) Log.e(TAG, "getDataListArray() :" + e.toString());
                    if (AppConf.DEBUG) Log.e("LIST", "getDataListArray() :" + e.toString());

                } }

            }else{
                if (AppConf.DEBUG) Log.e("LIST", "getDataListArray() Nothing of all");
            }

		} catch (Exception j) {
			if (AppConf.DEBUG) Log.e(TAG, "getDataListArray() Exception :" + j.toString());
			if (AppConf.DEBUG) Log.e("LIST", "getDataListArray() Exception :" + j.toString());
		}
		Date dateend = new Date();
		long diff = dateend.getTime() - datestart.getTime();
		// Example: a diff of 125000 ms gives 125000/1000 % 60 = 5 seconds and 125000/60000 % 60 =
		// 2 minutes, logged as "2m 5".
		long diffSeconds = diff / 1000 % 60;
		long diffMinutes = diff / (60 * 1000) % 60;
		if (AppConf.DEBUG) Log.i("DIFFTIME", diffMinutes + "m" + " " + diffSeconds + "");
		return list;
	}
	
	/**
	 * Reads header keys into the shared fields and, when "Items" is present, builds one
	 * DataListItem per entry; returns null if any JSON read throws.
	 */
	public DataList getDataList(JSONObject jason) {

		try {
			if (jason.toString() == ""){
                if (AppConf.DEBUG) Log.e("LIST", "Json is empty");
            }
			if (AppConf.DEBUG) Log.i("LIST", jason.toString());
			// A new item list is made for each call, so earlier results keep their own items.
			list = new ArrayList<DataListItem>();

			// ************** GET DATALIST ID
			if (jason.has("ID")) {
				ID = jason.getString("ID");
			}
			// ************ GET DATALIST NAME
			if (jason.has("Name")) {
				Name = jason.getString("Name");
				if (AppConf.DEBUG) Log.i("LIST", "List Name" + Name);
			}
			// ******************* GET List UPDATED ON INFO
			if (jason.has("UpdatedOn")) {
				UpdatedOn = jason.getString("UpdatedOn");
			}

			// ******* GET DATALIST TYPE
			if (jason.has("Type")) {
				Type = jason.getString("Type");
			}

			// ******GET DATA LIST HASHCODE
			if (jason.has("HasCode")) {
				HasHashCode = jason.getBoolean("HasCode");
			}

			// ******** GET DATALIST VERSION
			if (jason.has("Version")) {
				Version = jason.getInt("Version");
			}

			// ***** GET DATALIST IS DELETED
			if (jason.has("IsDeleted")) {
				isDeleted = jason.getBoolean("IsDeleted");
			}

			// ******* GET DATALIST ITEMS
			if (jason.has("Items")) {
				// These are declared outside the loop, so an item that lacks a key takes the value
				// from the item before it.
				String code = "";
				String value = "";
				String id = "";
				// This local shadows the field: items get their own flag, while the list itself
				// uses this.isDeleted.
				boolean isDeleted = false;

				JSONArray jArray = jason.getJSONArray("Items");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json = jArray.getJSONObject(i);
					if (json.has("Code")) {
						code = json.getString("Code");
					}
					if (json.has("Value")) {
						value = json.getString("Value");
					}
					if (json.has("ID")) {
						id = json.getString("ID");
					}
					if (json.has("IsDeleted")) {
						isDeleted = json.getBoolean("IsDeleted");
					}
					// ************** GET ATTRIBUTES
					if (json.has("Attributes")) {
						// "Attributes" may be a single {Key, Value} object or an array of them;
						// both forms become a map from Key to Value.
						Object jref =json.get("Attributes");
						if (AppConf.DEBUG) Log.d("LIST","ATTRIBUTES: "+jref);
						if(jref!=null){
							if(jref instanceof JSONObject){
								ref = new HashMap<String, String>();
								JSONObject jref1 = (JSONObject)jref;
								// For the single-object form, Key and Value are required; a
								// missing one throws, and the whole list comes back as null.
								String key = jref1.getString("Key");
								String val = jref1.getString("Value");
								ref.put(key, val);
							}else{
								if(jref instanceof JSONArray){
									ref = new HashMap<String, String>();
									JSONArray jrefA = (JSONArray)jref;
									for (int j = 0; j < jrefA.length(); j++) {
										JSONObject jrefObj=jrefA.getJSONObject(j);
										// In the array form, entries lacking Key or Value are
										// skipped instead of failing.
										if(jrefObj.has("Key")&&jrefObj.has("Value")){
											String key = jrefObj.getString("Key");
											String val = jrefObj.getString("Value");
											ref.put(key, val);	
										}
									}	
								}
							}
						}else{
							ref = new HashMap<String, String>(); 
						}
					}

					dataitem = new DataListItem(value, code, ref, id,
							isDeleted);
					// Resetting here means that the next item, if it has no Attributes, gets null
					// rather than this item's map.
					ref= null;
					list.add(dataitem);
				}

				datalist = new DataList(ID, Name, Version, UpdatedOn,
				HasHashCode, list, this.isDeleted);

				if (AppConf.DEBUG) Log.d("LIST", "Datalist = ID: " + ID + " Name: "
						+ Name + " UpdateOn: " + UpdatedOn
						+ "HasHashCode " + HasHashCode + " isDeleted = "
						+ this.isDeleted);
				if (AppConf.DEBUG) Log.d("LIST", "LIST:\n");

			}else{
				// Without "Items" the shorter constructor is used, which gets neither an item list
				// nor the deleted flag.
				datalist = new DataList(ID, Name, Version, UpdatedOn,
				HasHashCode);

				if (AppConf.DEBUG) Log.d("LIST", "ID: " + ID + " Name: "
						+ Name + " UpdateOn: " + UpdatedOn
						+ "HasHashCode");
			}

		} catch (JSONException e) {
			String s = e.getMessage();
			if (AppConf.DEBUG) Log.e(TAG, s); if (AppConf.DEBUG) Log.e("LIST",
					"getDataList:" + e.toString());
			return null;
		} catch (Exception e) {
			String s = e.getMessage();
			if (AppConf.DEBUG) Log.e(TAG, s); if (AppConf.DEBUG) Log.e("LIST", "" + e.toString()); 
			return null;
		}
		return datalist;
	}

	/**
	 * Returns the "UpdatedOn" value and stores it in the shared field; when the key is absent it
	 * returns the value left by an earlier parse.
	 */
	public String getUpdatedOn(JSONObject jason) {
		String date = "";
		try {
			if (jason.has("UpdatedOn")) {
				UpdatedOn = jason.getString("UpdatedOn");
			}
			date = UpdatedOn;
		} catch (Exception e) {
			if (AppConf.DEBUG) Log.e(TAG, "NO Status"); 
			if (AppConf.DEBUG) Log.e("LIST", "" +e.toString());
		}
		return date;
	}

	/**
	 * Builds header-only DataList objects from a JSON array; items are not read, and on error the
	 * lists made so far are returned.
	 */
	public List<DataList> parseList(String data) {

		List<DataList> list = new ArrayList<DataList>();
		try {
			JSONArray array = new JSONArray(data);
			
			for (int i = 0; i < array.length(); i++) {

				// Each element is taken in its string form and parsed again as an object.
				JSONObject jason = new JSONObject(array.getString(i));
				// ************** GET DATALIST ID
				if (jason.has("ID")) {
					ID = jason.getString("ID");
				}
				// ************ GET DATALIST NAME
				if (jason.has("Name")) {
					Name = jason.getString("Name");
					if (AppConf.DEBUG) Log.i("LIST", "List Name" + Name);
				}
				// ******************* GET List UPDATED ON INFO
				if (jason.has("UpdatedOn")) {
					UpdatedOn = jason.getString("UpdatedOn");
				}

				// ******* GET DATALIST TYPE
				if (jason.has("Type")) {
					Type = jason.getString("Type");
				}

				// ******GET DATA LIST HASHCODE
				if (jason.has("HasCode")) {
					HasHashCode = jason.getBoolean("HasCode");
				}

				// ******** GET DATALIST VERSION
				if (jason.has("Version")) {
					Version = jason.getInt("Version");
				}

				// ***** GET DATALIST IS DELETED
				if (jason.has("IsDeleted")) {
					isDeleted = jason.getBoolean("IsDeleted");
				}
				
				DataList dlist = new DataList(ID, Name, Version, UpdatedOn,
						HasHashCode);
				list.add(dlist);
			}
		} catch (Exception e) {
			if (AppConf.DEBUG) Log.e("LIST", "JsonParserData/ParseList:" + e.toString());
			return list;
		}
		return list;
	}
	/**
	 * Parses a JSON array of items; on any failure it returns the items built before the failing
	 * element.
	 */
	public List<DataListItem> parseListItem(String data) {
		
		String code="";
		String value="";
		String id ="";
		boolean isDeleted = false;
		// Like code, value, id and isDeleted, this map is not reset per item, so an item without
		// Attributes reuses the previous item's map.
		HashMap<String, String> ref =null;
		
		List<DataListItem> list = new ArrayList<DataListItem>();
		try {
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				if (json.has("Code")) {
					code = json.getString("Code");
				}
				if (json.has("Value")) {
					value = json.getString("Value");
				}
				if (json.has("ID")) {
					id = json.getString("ID");
				}
				if (json.has("IsDeleted")) {
					isDeleted = json.getBoolean("IsDeleted");
				}
				// ************** GET ATTRIBUTES
				if(json.has("Attributes")){
					// Here "Attributes" must be an array; a single object throws and ends the
					// parse.
					JSONArray jrefA = json.getJSONArray("Attributes");
					ref = new HashMap<String, String>();
					for (int j = 0; j < jrefA.length(); j++) {
						JSONObject jrefObj=jrefA.getJSONObject(j);
						if(jrefObj.has("Key")&&jrefObj.has("Value")){
							String key = jrefObj.getString("Key");
							String val = jrefObj.getString("Value");
							ref.put(key, val);	
						}
					}
				}
				
				DataListItem dataitem= new DataListItem(value, code, ref, id,
						isDeleted);
				list.add(dataitem);
			}
		}catch (Exception e){
			if (AppConf.DEBUG) Log.e("LISTITEM", "JsonParserData/ParseListItem:" + e.toString());
			return list;
		}
		
		return list;
	}
	/**
	 * Returns "Version" and stores it in the shared field; when the key is absent it returns the
	 * value from an earlier parse, 0 at first.
	 */
	public int getVersion(JSONObject json) {
		int version = 0;
		try {
			if (json.has("Version")) {
				Version = json.getInt("Version");
			}			
			version = Version;
		}catch (Exception e) {
			if (AppConf.DEBUG) Log.e(TAG, "NO Status"); 
			if (AppConf.DEBUG) Log.e("LIST", "" +e.toString());
		}
		return version;
	}
	
	/**
	 * The value goes into the text without escaping, so a quote in it makes parsing fail and null
	 * is returned.
	 */
	public JSONObject makeJSONLatestUpdate(String LastUpdatedOn) {

		JSONObject j = null;
		try {
			  j = new JSONObject("{\"UpdatedOn\":\"" + LastUpdatedOn + "\"}");
		} catch (JSONException e) {
			if (AppConf.DEBUG) Log.e("LIST", "makeJasonLatestUpdate:error"+e.toString());
		}
		return j; 
	}
	
	/**
	 * Example: ["a","b"] builds {"options":["a", "b" ]}. An empty list leaves {"options":[}, which
	 * fails to parse, so null is returned.
	 */
	public JSONObject makeJSONOptionList(List<String> list) {
		JSONObject json=null;
		try { 
		String optionStr="{\"options\":[";
		String endwith;
		for(int i=0;i<list.size();i++){
			optionStr=optionStr+"\""+list.get(i);
			if(i==(list.size()-1)){
				endwith="\" ]";
			}else{
				endwith="\", ";
			}
			optionStr=optionStr+endwith;
		}
		optionStr=optionStr+"}";
		
		json = new JSONObject(optionStr);
		} catch(Exception e){
			if (AppConf.DEBUG) Log.e(TAG, "makeListJason"+e);
			if (AppConf.DEBUG) Log.e("LIST", "make json option list"+e.toString());
		}
		return json;
	}

}
