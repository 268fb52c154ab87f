/*
 * Reads facts about the device straight from the platform on each call and caches nothing. The
 * device id and battery readers give null and -1 instead of throwing.
 */
package com.cynolin.mobiliteam.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * What the device tells of itself for the request headers: model, maker, firmware, device id and
 * battery.
 */
public class PhoneStatus {

	public String getModel() {
		return Build.MODEL;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public String getFirmware() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The telephony device id, or null where the device has none or does not give it.
	 */
	public String getDeviceID(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception here, such as one for a missing phone-state permission, ends in the
			// catch below.
			return tm == null ? null : tm.getDeviceId();
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e("PhoneStatus", "getDeviceID: " + e.toString());
			return null;
		}
	}

	/**
	 * The battery level at index 0 and its scale at index 1, -1 where unknown.
	 */
	public int[] getBatteryLevel_Scale(Context context) {
		// Registering a null receiver reads the sticky battery broadcast without registering
		// anything, and the application context is used for it. A result of {45, 100} means 45
		// percent.
		Intent battery = context.getApplicationContext().registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null)
			return new int[] { -1, -1 };
		return new int[] { battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
				battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1) };
	}
}
