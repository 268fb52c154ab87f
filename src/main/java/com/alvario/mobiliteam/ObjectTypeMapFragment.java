/*
 * Shows object instances on a Google map and keeps one marker per located address for the objects
 * inside the current camera view. onCreate reads a type id and an instance id from the nested
 * "bundle_objectList" extras, loading every instance of the type when the instance id is empty and
 * only that one instance otherwise. populateMap runs on create, on every camera change and on each
 * update broadcast; it first lets manageMarkers recompute visibleMarkers against the viewport and
 * wipe the map, then redraws markers whose snippet carries the object ID used when an info window
 * is tapped. The first location fix centres the camera, and the menu finishes with a showList flag
 * for the caller.
 */
package com.alvario.mobiliteam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectTypeMapFragment extends FragmentActivity implements
		LocationListener {

	private LocationManager locationManager;
	private GoogleMap googleMap;
	private String TAG = "ObjectTypeMapFragment";
	private Marker marker;
	private String objectTypeId;
	private List<ObjectDetailDb> objectList;
	private ObjectDetailDb objectDetailDb;
	private String ADDRESSES = "Addresses";
	private String LATITUDE = "Latitude";
	private String LONGITUDE = "Longitude";
	private String CITY = "City";
	private String STREET1 = "Street1";
	private String ADDRESS_CATEGORY_DISPLAY_TEXT = "AddressCategoryDisplayText";
	private String ADDRESS_CATEGORY = "AddressCategory";
	private String STREET2 = "Street2";
	private String STATE = "State";
	private String POSTAL_CODE = "PostalCode";
	private String COUNTRY = "Country";
	private String showWithMap = "showWithMap";
	private String objectInstanceId = "objectInstanceId";
	private List<String> categoriesList = null;
	protected View parentView;
	private String category;
	private List<ObjectDetailDb> visibleMarkers;
	public static String UPDATE_OBJECT = "ACTION_UPDATE_OBJECTS_LIST";

	/**
	 * Registered only between onResume and onPause, so broadcasts sent while paused are not seen
	 * here.
	 */
	BroadcastReceiver updateMap = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			DatabaseHandler databaseHandler = new DatabaseHandler(getBaseContext());
			// Reloads the whole type even when the screen was opened for a single instance.
			objectList = databaseHandler.getAllObjectInstance(objectTypeId);
			// The reloaded objects replace the ones in view.
			visibleMarkers.clear();
			populateMap();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.objecttypemapfragment);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Fragment mapFragent = getSupportFragmentManager().findFragmentById(
				R.id.mapView);
		// The map comes from the layout's map fragment, so every later call on googleMap depends
		// on this lookup.
		googleMap = ((SupportMapFragment) mapFragent).getMap();
		DatabaseHandler databaseHandler = new DatabaseHandler(this);

		Bundle b = getIntent().getExtras();
		Bundle objectExtras = b.getBundle("bundle_objectList");
		objectTypeId = objectExtras.getString("objectTypeId");
		objectInstanceId = objectExtras.getString("objectInstanceId");
		// An empty id, as sent from the list screen, means "show every instance of the type".
		if (objectInstanceId.equals("")) {
			objectList = databaseHandler.getAllObjectInstance(objectTypeId);
		} else {
			objectList = new ArrayList<ObjectDetailDb>();
			objectDetailDb = databaseHandler.getObjectInstance(objectInstanceId);
			objectList.add(objectDetailDb);
		}
		// Must exist before populateMap, which adds to and reads from it.
		visibleMarkers = new ArrayList<ObjectDetailDb>();
		categoriesList = new ArrayList<String>();
		/* populate Markers */
		populateMap();

		googleMap.setOnInfoWindowClickListener(new InfoWindowClickListener());
		googleMap.setOnCameraChangeListener(new CameraChangeListener());
		googleMap.setIndoorEnabled(true);
		googleMap.setMyLocationEnabled(true);
		googleMap.getMyLocation();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// The second argument limits the choice to enabled providers; null means none is usable
		// and no camera move happens here.
		String bestProvider = locationManager.getBestProvider(criteria, true);
		Location location = null;
		if (bestProvider != null) {
			location = locationManager.getLastKnownLocation(bestProvider);
		}
		if (location != null) {
			// Moves the camera at once from the cached fix, then asks for fixes every 20000 ms;
			// the next one delivered moves the camera again and onLocationChanged then
			// unregisters.
			onLocationChanged(location);
			locationManager.requestLocationUpdates(bestProvider, 20000, 0, this);
		}

	}

	class CameraChangeListener implements GoogleMap.OnCameraChangeListener {

		@Override
		public void onCameraChange(CameraPosition position) {
			populateMap();

		}
	}

	private void populateMap() {
		try {
			manageMarkers();
			for (final ObjectDetailDb ObjectDetailDb : visibleMarkers) {
				// Overwrites the shared categoriesList, which onLocationChanged later iterates.
				categoriesList = ObjectDetailDb.getAdressCategories();
				for (final String category : categoriesList) {
					String lat = ObjectDetailDb.findValue(category, LATITUDE);
					String lon = ObjectDetailDb.findValue(category, LONGITUDE);
					// Skips values stored as the text "null" in any case and blank values; a value
					// that is not a number makes parseDouble throw, which ends the whole pass in
					// the catch below.
					if ((!lat.equalsIgnoreCase("null"))
							&& (!lon.equalsIgnoreCase("null"))
							&& (lat.trim().length() != 0)
							&& (lon.trim().length() != 0)) {
						double latitude = Double.parseDouble(lat);
						double longitude = Double.parseDouble(lon);
						// A zero in either coordinate counts as unset, so (0, 12.5) gets no
						// marker.
						if ((latitude != 0) && (longitude != 0)) {
							marker = googleMap.addMarker(new MarkerOptions()
									.position(new LatLng(latitude, longitude)));
							// The snippet is the only link from a marker back to its object, read
							// again in InfoWindowClickListener.
							marker.setSnippet(ObjectDetailDb.getID());
							// Each marker replaces the map's adapter with a new one over the same
							// visibleMarkers list.
							MapInfoWindowAdapter mapInfoWindowAdapter = new MapInfoWindowAdapter(
									this, visibleMarkers);
							googleMap.setInfoWindowAdapter(mapInfoWindowAdapter);
							marker.showInfoWindow();
						}

					}
				}
			}
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG + " populateMap", e.toString());
			}
		}
	}

	class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {

		@Override
		public void onInfoWindowClick(Marker marker) {
			String objectInstanceId = marker.getSnippet();
			showDetailScreen(objectInstanceId);
		}

	}

	/**
	 * Opens the detail screen through ExternalFragmentHandler with showWithMap set, then finishes,
	 * so returning from it does not come back to this map.
	 */
	private void showDetailScreen(String objectInstanceId) {
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("objectInstanceId", objectInstanceId);
		dataMap.put(showWithMap, "true");
		Bundle b = new Bundle();
		b.putSerializable("fragmenttype", FragmentType.OBJECT_DETAIL);
		b.putSerializable("dataMap", dataMap);
		Intent object_detail = new Intent(this, ExternalFragmentHandler.class);
		object_detail.putExtras(b);
		startActivity(object_detail);
		finish();
	}

	/**
	 * Returns the coordinates of the last address category whose latitude and longitude are both
	 * non-blank and not "null", for example the second of two valid categories; returns null when
	 * none qualifies or parsing fails. Unlike populateMap it does not reject zeros.
	 */
	private Map<String, Double> getCoordinates(ObjectDetailDb objectDetailDb) {
		Map<String, Double> coordinatesMap = null;
		try {

			// Also overwrites categoriesList, so after manageMarkers it holds the last object's
			// categories.
			categoriesList = objectDetailDb.getAdressCategories();
			for (final String category : categoriesList) {
				String lat = objectDetailDb.findValue(category, LATITUDE);
				String lon = objectDetailDb.findValue(category, LONGITUDE);

				if ((!lat.equalsIgnoreCase("null"))
						&& (!lon.equalsIgnoreCase("null"))
						&& (lat.trim().length() != 0)
						&& (lon.trim().length() != 0)) {

					coordinatesMap = new HashMap<String, Double>();
					double latitude = Double.parseDouble(lat);
					double longitude = Double.parseDouble(lon);
					coordinatesMap.put(LATITUDE, latitude);
					coordinatesMap.put(LONGITUDE, longitude);
				}

			}
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG + " getCoordinates", e.toString());
			}
		}
		return coordinatesMap;
	}

	private void manageMarkers() {
		try {
			if (googleMap != null) {
				LatLngBounds latLngBounds = googleMap.getProjection()
						.getVisibleRegion().latLngBounds;

				for (ObjectDetailDb objectDetailDb : objectList) {
					// Objects without usable coordinates are never added or removed here and keep
					// their current membership.
					if (getCoordinates(objectDetailDb) != null) {
						// getCoordinates is computed again for each of the latitude and longitude
						// reads.
						if (latLngBounds.contains(new LatLng(getCoordinates(
								objectDetailDb).get(LATITUDE),
								getCoordinates(objectDetailDb).get(LONGITUDE)))) {

							if (!visibleMarkers.contains(objectDetailDb)) {
								visibleMarkers.add(objectDetailDb);
							}
						} else {
							if (visibleMarkers.contains(objectDetailDb)) {
								visibleMarkers.remove(objectDetailDb);
							}
						}

					}
				}
			}
			// Removes every marker so populateMap can redraw only the visible set without
			// duplicates.
			googleMap.clear();
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG + " manageMarkers", e.toString());
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Both items finish with RESULT_OK; the caller reads showList to decide whether to rebuild its
	 * list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent resultIntent = new Intent();
			resultIntent.putExtra("showList", false);
			setResult(RESULT_OK, resultIntent);
			finish();
			break;

		case R.id.list:
			resultIntent = new Intent();
			resultIntent.putExtra("showList", true);
			setResult(RESULT_OK, resultIntent);
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(updateMap,new IntentFilter(UPDATE_OBJECT));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(updateMap);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fix that has not come yet no longer has a screen to move.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// With one object the camera goes to that object's stored address instead of the device
		// position; the loop uses the categoriesList left by the last populateMap call, so each
		// valid category animates in turn and the last one wins.
		if (objectList.size() == 1) {
			ObjectDetailDb ObjectDetailDb = objectList.get(0);
			for (final String category : categoriesList) {
				String lat = ObjectDetailDb.findValue(category, LATITUDE);
				String lon = ObjectDetailDb.findValue(category, LONGITUDE);
				if ((!lat.equalsIgnoreCase("null"))
						&& (!lon.equalsIgnoreCase("null"))
						&& (lat.trim().length() != 0)
						&& (lon.trim().length() != 0)) {

					double latitude = Double.parseDouble(lat);
					double longitude = Double.parseDouble(lon);

					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(latitude, longitude), 15));
				} else {
					// Shown once for every category whose coordinates are blank or "null".
					Toast.makeText(getBaseContext(), "Invalid co-ordinates",
							Toast.LENGTH_LONG).show();
				}

			}
		} else {

			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(latitude, longitude), 15));
		}
		// Stops after the first handled fix so the camera is not pulled back while the user pans.
		locationManager.removeUpdates(this);

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
