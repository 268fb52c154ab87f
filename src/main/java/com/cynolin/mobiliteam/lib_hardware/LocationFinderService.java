/*
 * Reads refresh settings from default shared preferences, broadcasts the last known location, and
 * then registers a listener that rebroadcasts each new fix with coordinates, a geocoded address
 * and a strength level from 1 to 4. Work starts in onHandleIntent, which calls
 * initiateLocationTracker; the listener feeds updateWithNewLocation, which uses getAddress and
 * getSignalStrength to fill the intent. The locationManager field is shared by
 * initiateLocationTracker, getProvider, getGPSStatus and onDestroy, which unregisters the
 * listener. When the GPS provider is off a separate status broadcast goes out, and the listener
 * stops the service once another app's activity is on top.
 */
package com.cynolin.mobiliteam.lib_hardware;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Service that tracks the device location and broadcasts
 * location updates through an intent limited to this application's package.
 */
public class LocationFinderService extends IntentService {

    private LocationManager locationManager;

    /**
     * Defaults of 10 minutes and 100 metres; UPDATEINTERVAL holds milliseconds, here 10 * 60 *
     * 1000 = 600000, and both are replaced from preferences when tracking starts.
     */
    private int stime = 10;
    private int sdistance = 100;
    private int UPDATEINTERVAL = stime * 60 * 1000;
    private int UPDATEDISTANCE = sdistance;


    private final String TAG = getClass().getName();

    /**
     * Action of the ordered broadcast sent by checkAppForeground to ask whether an app screen is
     * visible.
     */
    private final String UE_ACTION = "com.cynolin.mobiliteam.FOREGROUND";

    public static final String BROADCAST_ACTION_UPDATELOCATION =
            "com.cynolin.mobiliteam.updatelocation";

    /**
     * Sent without extras and without a package restriction when the GPS provider is disabled.
     */
    public static final String BROADCAST_ACTION_GPSSTATUS =
            "com.cynolin.mobiliteam.gpsstatus";

    /**
     * Preference keys whose values are stored as strings: minutes between updates and minimum
     * metres moved.
     */
    public static final String REFRESH_TIME = "refreshtime";

    public static final String REFRESH_DISTANCE = "refreshdistance";

    SharedPreferences sharedPreferences;

    public LocationFinderService() {
        super("LocationFinderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread.
        initiateLocationTracker();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when tracking never started, so there is no listener to remove.
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        if (AppConf.DEBUG) {
            Log.e(TAG, "Service Destroyed");
        }
        if (AppConf.DEBUG) {
            Log.e("GPS", "Service Destroyed");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppConf.DEBUG) {
            Log.d("GPS", "Location Finder Service Started");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // request location updates at startup
    private void initiateLocationTracker() {

        try {
            // ---use the LocationManager class to obtain locations data---
            locationManager = (LocationManager) getSystemService(Context
                    .LOCATION_SERVICE);

            // Preferences hold strings, e.g. "5" becomes 5 * 60 * 1000 = 300000 ms; a non-numeric
            // value throws, the catch skips registration, and the GPS check below still runs.
            UPDATEINTERVAL = Integer.parseInt(getStime()) * 60 * 1000;
            UPDATEDISTANCE = Integer.parseInt(getSdistance());


            // Null when no provider is enabled, in which case getLastKnownLocation throws and the
            // catch skips the rest of the block.
            String provider = getProvider();

            // The cached fix is broadcast at once so receivers get a position before the first
            // update arrives; it may be null.
            Location location = locationManager.getLastKnownLocation(provider);

            // broadcast the last known location
            updateWithNewLocation(location);

            if (AppConf.DEBUG)
                Log.i("GPS", "UPDATEINTERVAL:" + UPDATEINTERVAL);

            // The interval in milliseconds and the distance in metres are passed as the platform's
            // minimum time and minimum distance between updates.
            locationManager.requestLocationUpdates(provider, UPDATEINTERVAL, UPDATEDISTANCE,
                    locationListener);

            if (AppConf.DEBUG)
                Log.i(TAG, "UPDATEINTERVAL:" + UPDATEINTERVAL);
        } catch (Exception e) {
            if (AppConf.DEBUG) e.printStackTrace();
        }

        // Checked after the try, so the status broadcast goes out even when registration failed,
        // and GPS off is reported even if another provider was chosen.
        if (!getGPSStatus()) {
            // notify gps status broadcast receiver
            Intent intent = new Intent(
                    BROADCAST_ACTION_GPSSTATUS);
            sendBroadcast(intent);

            if (AppConf.DEBUG)
                Log.i(TAG, "UPDATEINTERVAL:" + UPDATEINTERVAL);
        }
    }

    private boolean isApplicationSentToBackground() {
        ActivityManager am = (ActivityManager) getBaseContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        // Only the most recent task is asked for; the app counts as backgrounded when that task's
        // top activity belongs to another package, and an empty list counts as foreground.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (AppConf.DEBUG)
            Log.d("GPS", "No. of Task Running: " + taskInfo.size());
        if (!taskInfo.isEmpty()) {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            if (!topActivity.getPackageName().equals(
                    getBaseContext().getPackageName()))
                return true;
        }
        return false;
    }

    public void checkAppForeground() {

        try {

            Intent intent = new Intent();
            intent.setAction(UE_ACTION);

            // The result receiver runs after all other receivers; the result code starts as
            // RESULT_CANCELED, so the service stops unless some receiver sets it to RESULT_OK
            // (-1), and TAG is passed as the initial data.
            sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int resultCode = getResultCode();
                    if (resultCode != -1) {
                        if (AppConf.DEBUG)
                            Log.d("GPS", "Application in background Service will be closed: " + resultCode);
                        stopSelf();
                    }
                }
            }, null, Activity.RESULT_CANCELED, TAG, null);
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.d("GPS", "checkAppForeground: " + e.toString());
        }
    }

    // Determine the best location provider based on the criteria
    private String getProvider() {

        // ---Get the best location provider based on the criteria---
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Only enabled providers are considered; null comes back if none is.
        String provider = locationManager.getBestProvider(criteria, true);

        return provider;
    }

    private boolean getGPSStatus() {
        // Reports only the GPS provider, regardless of which provider getProvider picked.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // put location data into an intent
    // and notify the location receiver
    private void updateWithNewLocation(Location location) {

        if (AppConf.DEBUG) {
            Log.v("GPS", "updateWithNewLocation");
        }

        // intent for the location update broadcast
        Intent intent = new Intent(BROADCAST_ACTION_UPDATELOCATION);
        // Limits the location broadcast to this app's own receivers.
        intent.setPackage(getPackageName());

        // A null location, e.g. from onProviderDisabled, is still broadcast but with no extras,
        // which lets receivers tell that no fix is available.
        if (location != null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();

            String address = getAddress(lat, lng);

            double alt = location.getAltitude();

            // Location accuracy is a radius in metres, converted to a level by getSignalStrength.
            int strength = getSignalStrength(location.getAccuracy());

            // create intent and broadcast current location
            intent.putExtra("latitude", lat);
            intent.putExtra("longitude", lng);
            intent.putExtra("address", address);
            intent.putExtra("altitude", alt);
            intent.putExtra("strength", strength);

            if (AppConf.DEBUG) {
                Log.i("GPS", "Update with new Location: " + address);
            }

            if (AppConf.DEBUG) {
                Log.i("GPS", "Update with new Location: " + address);
            }
            if (AppConf.DEBUG) {
                Log.i("GPS", "Update with new Latitude: " + lat);
            }
            if (AppConf.DEBUG) {
                Log.i("GPS", "Update with new Longitude: " + lng);
            }
            if (AppConf.DEBUG) {
                Log.i("GPS", "Update with new Altitude: " + alt);
            }
            if (AppConf.DEBUG) {
                Log.i("GPS", "Update with new Strength: " + strength);
            }
            if (AppConf.DEBUG) {
                Log.i("GPS", "UPDATEINTERVAL:" + UPDATEINTERVAL);
            }

            sendBroadcast(intent);
        } else {
            sendBroadcast(intent);
        }
    }

    private String getAddress(double lat, double lng) {
        String address = "";

        // get address from location
        Geocoder gc = new Geocoder(this, Locale.getDefault());
        try {
            // Asks for at most one match; the lookup may use the network and throw IOException,
            // which leaves the address empty.
            List<Address> addresses = gc.getFromLocation(lat, lng, 1);
            if (AppConf.DEBUG)
                Log.i(TAG + " addresses", "" + addresses.size());
            StringBuilder sb = new StringBuilder();

            if (addresses.size() > 0) {
                Address addr = addresses.get(0);

                // Joins every address line, then locality and country, with ", ", e.g. lines L0
                // and L1 give "L0, L1, locality, country"; no match gives an empty string.
                for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                    sb.append(addr.getAddressLine(i)).append(", ");
                }
                sb.append(addr.getLocality()).append(", ");
                sb.append(addr.getCountryName());
            }
            address = sb.toString();
        } catch (IOException e) {
            if (AppConf.DEBUG) Log.i(getClass().getName(), e.getMessage());
        }
        return address;
    }

    private int getSignalStrength(double accuracy) {

        if (AppConf.DEBUG) {
            Log.v(TAG, "accuracy " + accuracy);
        }

        int new_strength;

        // Truncates to whole metres, e.g. 750.9 becomes 750 and maps to 3; a smaller radius means
        // better accuracy and a higher level.
        int ac = (int) accuracy;

        if (ac <= 500) {
            new_strength = 4;
        } else if ((ac > 500) && (ac <= 750)) {
            new_strength = 3;
        } else if ((ac > 750) && (ac <= 1000)) {
            new_strength = 2;
        } else if (ac > 1000) {
            new_strength = 1;
        } else {
            new_strength = 0;
        }

        return new_strength;
    }

    // called when the location has been changed
    private final LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {

            // Each fix is broadcast first, then the foreground check decides whether to keep
            // tracking.
            updateWithNewLocation(location);

            if (AppConf.DEBUG) {
                Log.e(TAG, "on Location ChangedLocation Updated");
            }

            if (isApplicationSentToBackground()) {
                if (AppConf.DEBUG)
                    Log.d("GPS", "Application in background Service will be closed");

                // Stops the service once another app is on top, with onDestroy removing this
                // listener.
                stopSelf();

                onDestroy();
            }

        }

        public void onProviderDisabled(String provider) {
            // Sends the extras-free broadcast so receivers learn that the position is no longer
            // available.
            updateWithNewLocation(null);
        }

        public void onProviderEnabled(String provider) {
            if (AppConf.DEBUG) {
                Log.i(TAG, "provider enabled");
            }

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    public String getStime() {
        // The preferences are fetched again on each call and kept in the sharedPreferences field.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sharedPreferences.getString(REFRESH_TIME, "10");
    }

    public String getSdistance() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sharedPreferences.getString(REFRESH_DISTANCE, "100");
    }

}
