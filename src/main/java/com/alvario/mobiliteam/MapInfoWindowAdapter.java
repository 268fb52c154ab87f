/*
 * Supplies the contents of map marker info windows for a set of objects. The constructor indexes
 * the objects by ID, and each marker's snippet must hold its object's ID. getInfoContents shows
 * the object's title and its address parts joined with spaces. getInfoWindow returns null so the
 * map keeps its default window frame around that content.
 */
package com.alvario.mobiliteam;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.List;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{
	
	private Activity activity;
	private List<ObjectDetailDb> objectList;
	private HashMap<String,ObjectDetailDb> markerMap;
	
	private String ADDRESSES	= "Addresses";
	private String LATITUDE		= "Latitude";
	private String LONGITUDE	= "Longitude";
	private String CITY			= "City";
	private String STREET1		= "Street1";
	private String ADDRESS_CATEGORY_DISPLAY_TEXT = "AddressCategoryDisplayText";
	private String STREET2		= "Street2";
	private	String STATE		= "State";
	private String POSTAL_CODE	= "PostalCode";
	private String COUNTRY		= "Country";
	
	public MapInfoWindowAdapter(Activity activity, List<ObjectDetailDb> objects) {		
		this.objectList = objects;
		this.activity = activity;
		markerMap = new HashMap<String, ObjectDetailDb>();
		// A later object with the same ID replaces an earlier one in the lookup.
		for(ObjectDetailDb objectDetailDb : objectList){
			markerMap.put(objectDetailDb.getID(), objectDetailDb);
		}		
	}
 
	@Override
	public View getInfoContents(Marker marker) {
 
		View v = activity.getLayoutInflater().inflate(R.layout.map_info_window, null);
		ObjectDetailDb markerObj = markerMap.get(marker.getSnippet());
		
		TextView object_title=(TextView) v.findViewById(R.id.object_title);
		TextView object_address=(TextView) v.findViewById(R.id.object_address);		
		
		object_title.setText(markerObj.getTitle());
		// Six parts of the Addresses section are joined in street-to-country order with a single
		// space between each.
		String fullAddress = markerObj.get(ADDRESSES, STREET1) + " "
								+ markerObj.get(ADDRESSES, STREET2) + " " 								
								+ markerObj.get(ADDRESSES, CITY) + " " 
								+ markerObj.get(ADDRESSES, STATE) + " " 
								+ markerObj.get(ADDRESSES, POSTAL_CODE) + " "
								+ markerObj.get(ADDRESSES, COUNTRY);
		object_address.setText(fullAddress);
		
		return v;
 
	}
 
	@Override
	public View getInfoWindow(Marker arg0) {
 
		return null;
 
	}
}
