/*
 * Wakes on a broadcast and starts an UpdateService check on a new background thread. Before
 * starting, it holds a shared partial wake lock so the CPU stays on.
 */
package com.cynolin.mobiliteam.lib_communication.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

public class UpgradeReceiver extends BroadcastReceiver {
	private static final String LOCK_TAG="UpgradeReceiver";
	/**
	 * One lock is shared by every receiver instance and created on the first acquire.
	 */
	private static PowerManager.WakeLock wakeLock=null;
	
	synchronized public static void acquireLock(Context ctx) {
		if (wakeLock==null) {
			PowerManager mgr=(PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
			wakeLock=mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
			// Reference counting means every acquireLock() needs a matching releaseLock() before
			// the CPU may sleep again.
			wakeLock.setReferenceCounted(true);
		}
		wakeLock.acquire();
	}
	
	synchronized public static void releaseLock() {
		if (wakeLock!=null) {
			wakeLock.release();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppConf.DEBUG)
			Log.i(LOCK_TAG, "Sending Alarm to MobiliTeam Connection Service");
		UpgradeReceiver.acquireLock(context);
		// The thread is started without joining, so onReceive returns at once while the check
		// runs.
		try{
		UpdateService updateService = new UpdateService(context);
		Thread doBackgroundThread = new Thread(updateService);
		doBackgroundThread.start();
		} catch(Exception e2) {
			if (AppConf.DEBUG)
				 Log.e("UPGRADE", "Update Reciever:" +e2.toString());
		}
	}
}
