/*
 * Opens a map screen centred on one point read from the starting Intent, puts a marker there and
 * animates the camera to it.
 */
package com.alvario.mobiliteam.googlemaps;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alvario.mobiliteam.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows the point given by the "latitude" and "longitude" extras on the map, with a marker.
 */
public class GoogleMapActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.objecttypemapfragment);
		// A missing extra reads as 0, so an Intent without both extras shows latitude 0, longitude
		// 0.
		LatLng point = new LatLng(getIntent().getDoubleExtra("latitude", 0),
				getIntent().getDoubleExtra("longitude", 0));
		GoogleMap map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapView)).getMap();
		map.addMarker(new MarkerOptions().position(point));
		// Zoom level 15 is fixed, and the camera animates from wherever the map starts.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
	}
}
