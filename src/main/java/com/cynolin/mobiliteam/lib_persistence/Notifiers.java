/*
 * Posts a status-bar notification titled "Mobiliteam", with the given text and this module's logo
 * as the small icon, through the system NotificationManager under the caller's ID.
 */
package com.cynolin.mobiliteam.lib_persistence;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

public class Notifiers {
	
	public static void getNotification(final String msg,final Context context,final int notificationID,Intent intent){
    	if(AppConf.DEBUG){ Log.d("NOTIFICATION", "Notification called"); }
		
		// Any failure while building or posting the notification is only logged, and only in debug
		// builds, so the caller gets no signal.
		try{
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			mBuilder.setContentTitle("Mobiliteam");
			mBuilder.setContentText(msg);    		
		    mBuilder.setSmallIcon(R.drawable.logo);
		    	    
		    NotificationManager mNotificationManager =   (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    // Posting again with the same notificationID replaces the notification already shown
		    // under that ID.
		    mNotificationManager.notify(notificationID, mBuilder.build());
		}
		catch(Exception e){
			if(AppConf.DEBUG){ Log.d("NOTIFICATION", "Notification:getNotification: Error"+e.toString()); }
		}
    }

}
