/*
 * Computes, for each entry of a group-to-coordinate map passed in the start intent, the
 * straight-line distance in metres from the device's last known location, and broadcasts the
 * results once to receivers in this app. onStartCommand reads the map, initiateDistanceTracker
 * picks a provider and fetches its cached fix, and updateWithNewDistance builds the distance map
 * through getDistanceBetween. No location updates are requested, so each start gives one snapshot
 * based on whatever fix the provider already holds.
 */
package com.cynolin.mobiliteam.lib_hardware;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.HashMap;

public class LocationDistanceCalculatorService extends Service {

    /**
     * Action of the result broadcast; its "distMap" extra is a HashMap from group id to distance
     * in metres.
     */
    public static final String BROADCAST_ACTION_DISTUPDATE =
            "com.cynolin.mobiliteam.updatedistance";


    private LocationManager locationManager;

    private static final String TAG = "LocationDistanceCalculatorService";

    private void initiateDistanceTracker(HashMap<Integer, String[]> geoLocMap) {

        // ---use the LocationManager class to obtain locations data---
        locationManager = (LocationManager) getSystemService(Context
                .LOCATION_SERVICE);

        // May be null when no provider is enabled; getLastKnownLocation then throws, and the catch
        // in onStartCommand ends the call with no broadcast.
        String provider = getProvider();

        // Can be null if the provider holds no cached fix; getDistanceBetween then reports
        // Float.MAX_VALUE for every group.
        Location location = locationManager.getLastKnownLocation(provider);

        // update distance with new location
        updateWithNewDistance(location, geoLocMap);
    }

    private String getProvider() {
        // ---Get the best location provider based on the criteria---
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Passing true restricts the choice to enabled providers.
        String provider = locationManager.getBestProvider(criteria, true);

        if (AppConf.DEBUG) {
            Log.v(getClass().getName(), provider);
        }

        return provider;
    }

    private void updateWithNewDistance(Location currentLocation, HashMap<Integer, String[]> geoLocMap) {

        HashMap<Integer, Float> distMap = new HashMap<Integer, Float>();

        // One entry per group id, e.g. {7: null, 9: {"abc", "1"}} yields {7: Float.MAX_VALUE, 9:
        // 0}.
        for (int grpId : geoLocMap.keySet()) {
            distMap.put(grpId, getDistanceBetween(currentLocation, geoLocMap.get(grpId)));
        }

        Intent intent = new Intent(BROADCAST_ACTION_DISTUPDATE);
        // Limiting the broadcast to this package keeps the distances within the app's own
        // receivers.
        intent.setPackage(getPackageName());
        intent.putExtra("distMap", distMap);
        sendBroadcast(intent);
    }

    /**
     * Index 0 holds the latitude and index 1 the longitude, both as decimal strings. For example,
     * a point "0.0", "0.001" seen from (0, 0) gives about 111 metres. A missing point, or no
     * current location, yields Float.MAX_VALUE, so it sorts farthest. A parse failure leaves the result at 0.
     */
    private float getDistanceBetween(Location currentLocation, String[] geopoints) {

        float distance = 0;

        if (currentLocation == null || geopoints == null || geopoints[0] == null || geopoints[1] == null) {
            // no geo point available
            distance = Float.MAX_VALUE;
        } else {
            try {
                float pointLat = Float.parseFloat(geopoints[0]);
                float pointLng = Float.parseFloat(geopoints[1]);

                Location destination = new Location("destination");
                destination.setLatitude(pointLat);
                destination.setLongitude(pointLng);

                distance = currentLocation.distanceTo(destination);
            } catch (Exception e) {
                if (AppConf.DEBUG) {
                    Log.e(TAG, "Error in lat long conversion");
                }
            }
        }

        return distance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            // The cast is unchecked; a null intent or a missing extra leads to an exception inside
            // the try, so nothing is broadcast.
            @SuppressWarnings("unchecked")
            final HashMap<Integer, String[]> geoLocMap = (HashMap<Integer, String[]>)
                    intent.getSerializableExtra("geoLocMap");

            // Get the location manager and calculate distance
            initiateDistanceTracker(geoLocMap);

        } catch (Exception e) {
            if (AppConf.DEBUG) e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // The service is only started, never bound.
        return null;
    }


}
