/*
 * Reacts to any broadcast it is registered for by scheduling a repeating wake-up alarm that
 * delivers a broadcast to AlarmReceiver. The first alarm fires one interval after receipt and then
 * repeats at that interval, e.g. received at time t it fires at t + 1,200,000 ms, t + 2,400,000 ms
 * and so on.
 */
package com.cynolin.mobiliteam.lib_communication.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.Calendar;

public class MobiliTeamStartupReceiver extends BroadcastReceiver {
    private static final String TAG = "MobiliTeamStartupReceiver";
    private static final int INTERVAL = 1000 * 60 * 20; // 20 minutes
    private static final int UPGRADE_INTERVAL = 1000 * 60 * 1;
    private static int COUTN = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (AppConf.DEBUG) Log.i(TAG, "Heart Beat");
        if (AppConf.DEBUG) Log.i("MobiliteamStartUP", "Heart Beat");
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        Intent i = new Intent(context, AlarmReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request code (0)
        // and intent, so a repeated broadcast reschedules the alarm instead of adding a second
        // one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar now = Calendar.getInstance();
        // RTC_WAKEUP counts in wall-clock time and wakes the device, so AlarmReceiver runs even
        // while the device is asleep.
        mgr.setRepeating(AlarmManager.RTC_WAKEUP,
                now.getTimeInMillis() + INTERVAL, INTERVAL, pi);




    }
}
