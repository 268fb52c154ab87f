/*
 * Receives broadcasts such as the repeating alarm that MobiliTeamStartupReceiver schedules. Each
 * receipt takes a partial wake lock, starts FormUploaderService if ActivityManager does not list
 * it as running, broadcasts the SERVICE_REFRESHALL action, then releases the lock. The wake lock
 * is one static, reference-counted instance shared by every caller of acquireLock and releaseLock,
 * so each acquire must be matched by exactly one release. onReceive stores its Context in a field
 * before calling the private helpers, because both of them read that field.
 */
package com.cynolin.mobiliteam.lib_communication.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String LOCK_TAG = "AlarmReceiver";
    /**
     * Created lazily on the first acquireLock and kept for the life of the process; the
     * synchronized static methods guard its creation and use.
     */
    private static PowerManager.WakeLock wakeLock = null;

    synchronized public static void acquireLock(Context ctx) {
        if (wakeLock == null) {
            PowerManager pm =
                    (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
            // With reference counting the CPU stays awake until releases equal acquires, e.g. two
            // acquireLock calls followed by one releaseLock still hold the lock.
            wakeLock.setReferenceCounted(true);
        }
        wakeLock.acquire();
    }

    /**
     * Must follow a matching acquireLock; on a reference-counted lock, releasing more times than
     * it was acquired throws.
     */
    synchronized public static void releaseLock() {
        if (wakeLock != null) wakeLock.release();
    }

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (AppConf.DEBUG) {
            Log.i(LOCK_TAG, "Sending Alarm to MobiliTeam Connection Service");
        }
        acquireLock(context);
        // Starts the service only when it is absent, so a running instance is not sent an extra
        // start request.
        if (!isMyServiceRunning(FormUploaderService.class)) {
            if (AppConf.DEBUG) {
                Log.i("SERVICE", "AlarmReceiver/onReceive: service is not already running");
            }
            Intent formUploadService = new Intent(context, FormUploaderService.class);
            context.startService(formUploadService);
        }
        // Sent on every alarm, whether or not the service was started just above.
        sendServiceRefreshAll();
        // The lock is released as soon as the calls above return, because startService and
        // sendBroadcast only dispatch their intents and do not wait for them to be handled.
        releaseLock();
    }

    private boolean isMyServiceRunning(Class serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (AppConf.DEBUG) {
            Log.i("SERVICE", "MyService.class.getName() = " + serviceClass.getName());
        }
        // Integer.MAX_VALUE asks for every running service; the loop returns true on the first
        // fully qualified class-name match, otherwise false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AppConf.DEBUG) {
                Log.i("SERVICE", "service.getClassName() = " + service.service.getClassName());
            }
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void sendServiceRefreshAll() {
        try {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("SERVICE_REFRESHALL");
            context.sendBroadcast(serviceIntent);
            if (AppConf.DEBUG) {
                Log.i("SERVICE_REFRESHALL", "Refreshall broadcast sent");
            }
        } catch (Exception e) {
            if (AppConf.DEBUG) {
                Log.e("SERVICE_REFRESHALL", "AlarmReceiver/sendServiceRefreshAll: "
                        + e.toString());
            }
        }
    }
}
