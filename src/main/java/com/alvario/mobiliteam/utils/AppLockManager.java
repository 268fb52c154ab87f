/*
 * Keeps two flags in default shared preferences, isAppInBackground and isScreenOff, which
 * LockScreenWidget resets to false on unlock. The check and save methods sample system state and
 * write it with a synchronous commit. The getters only read the last value written, defaulting to
 * false.
 */
package com.alvario.mobiliteam.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.List;

public class AppLockManager {
	Context	context;
	SharedPreferences sharedPreferences;
	
	public AppLockManager(Context context){
		this.context	=	context;
		sharedPreferences	=	PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public boolean isApplicationSentToBackground(){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is fetched; if none is returned, the method gives false and leaves the
		// stored flag unchanged.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if(!tasks.isEmpty()){
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				editor.putBoolean("isAppInBackground", true);
				editor.commit();
				return true;
			}
			else{
				editor.putBoolean("isAppInBackground", false);
				editor.commit();
				return false;
			}
		}
		return false;
	}
	
	public boolean isAppInBackground(){
		return sharedPreferences.getBoolean("isAppInBackground", false);
	}
	
	public boolean isScreenOff(){
		return sharedPreferences.getBoolean("isScreenOff",false);
	}
	
	public void saveScreenStatus(){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		PowerManager myPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// The stored flag is the inverse of isScreenOn.
		boolean isScreenOn = myPowerManager.isScreenOn();
		if(!isScreenOn){
			editor.putBoolean("isScreenOff", true);
			editor.commit();
		}
		else{
			editor.putBoolean("isScreenOff", false);
			editor.commit();
		}
	}
	
}
