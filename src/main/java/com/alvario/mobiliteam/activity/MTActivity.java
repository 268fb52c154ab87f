/*
 * Implements an inactivity and background lock that every activity extending this class shares. A
 * countdown timer restarts on each user interaction, and when it runs out it opens
 * LockScreenWidget. On pause and destroy, the activity writes two flags into the default
 * SharedPreferences: "isScreenOff", and "isAppInBackground", which is set when another package's
 * task is on top. On resume, either flag opens the lock screen. Subclasses must call
 * getTimerAndRegisterReceiver before the first onResume, because starting and stopping the timer
 * dereference it. They must also supply the container id for the last-sync fragment.
 */
package com.alvario.mobiliteam.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.services.IFormUploaderService;
import com.cynolin.mobiliteam.lib_userinterface.fragment.IResourceProvider;
import com.alvario.mobiliteam.LastSyncFragment;
import com.alvario.mobiliteam.utils.LockScreenWidget;

import java.util.List;

public abstract class MTActivity extends Activity implements IResourceProvider 
{
	/**
	 * Uses the runtime class name, so log lines name the concrete subclass rather than this base
	 * class.
	 */
	private final String TAG = getClass().getName();
	/** Each MTActivity has its own timer, so its callback runs on the activity that started it. */
	private CountDownTimer cdtimer;
	private BroadcastReceiver mPowerKeyReceiver = null;
	private LastSyncFragment lsf;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The flags read below were written by checkForApplicationLock on the previous pause or
		// destroy, or set to true by displayUnlockScreen.
		startTimer();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean isAppInBackground = prefs.getBoolean("isAppInBackground", false);
		boolean isScreenOff = prefs.getBoolean("isScreenOff", false);

		if(AppConf.DEBUG) 
		{
			Log.i(getClass().getName()," isAppInBackground "+ isAppInBackground + " isScreenOff "+ isScreenOff);
		}

		if(isAppInBackground || isScreenOff) 
		{
			// Skipped when the activity is already closing, so a dying activity does not launch
			// the lock screen.
			if(!isFinishing())	displayUnlockScreen();
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		stopTimer();
		// Runs after the timer is cancelled, so leaving the activity records the current screen
		// and foreground state for the next onResume to act on.
		checkForApplicationLock();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		checkForApplicationLock();
		unregisterReceiver(mPowerKeyReceiver);
	}

	@Override
	public void onUserInteraction() 
	{
		super.onUserInteraction();
		// Cancelling and then starting resets the countdown to its full length, so the lock
		// appears only after a whole timeout passes with no touches or key presses.
		stopTimer();
		startTimer();
	}
	
	@Override
	public IFormUploaderService getFormUploderService() 
	{
		return null;
	}
	
	public abstract int getLastSynchId();

	private void registBroadcastReceiver() 
	{
		IntentFilter theFilter = new IntentFilter();
		
		/** Register as receiver for screen on/off events */
		theFilter.addAction(Intent.ACTION_SCREEN_ON);
		theFilter.addAction(Intent.ACTION_SCREEN_OFF);

		// Each screen on or off broadcast is passed to setScreenOnStatus, which rewrites the
		// shared "isScreenOff" flag.
		this.mPowerKeyReceiver = new BroadcastReceiver() 
		{
			public void onReceive(Context context, Intent intent) 
			{
				String strAction = intent.getAction();
				/** Handle the "screen off" and "screen on" cases ...*/
				if (strAction.equals(Intent.ACTION_SCREEN_OFF) || strAction.equals(Intent.ACTION_SCREEN_ON))
					setScreenOnStatus(strAction.equals(Intent.ACTION_SCREEN_OFF));
			}
		};
		registerReceiver(this.mPowerKeyReceiver, theFilter);
	}
	
	private void checkForApplicationLock()
	{
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = powerManager.isScreenOn();
		setScreenOnStatus(isScreenOn);
		setAppBackgroundStatus(isApplicationSentToBackground());
	}
	
	private boolean isApplicationSentToBackground()
	{
		ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
		// Asks only for the single most recent task. The app counts as in the background when that
		// task's top activity belongs to a different package. An empty list returns false.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) 
		{
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(getBaseContext().getPackageName())) 
			{
				return true;
			}
		}
		return false;
	}
	
	private void displayUnlockScreen()
	{
		// The lock screen is opened only when LockScreenWidget reports it is not already showing,
		// so an expiring timer and a resume cannot stack two copies. Request code 10 comes back
		// through onActivityResult, which only logs it.
		if(!LockScreenWidget.getWidgetStatus()) 
		{
			setAppBackgroundStatus(true);
			Intent lockScreenWidget = new Intent(getApplicationContext(), LockScreenWidget.class);
			startActivityForResult(lockScreenWidget, 10);
		}
	}
	
	private void setAppBackgroundStatus(boolean status) 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isAppInBackground", status);
		editor.commit();
		if(AppConf.DEBUG) Log.i(TAG,"background isAppInBackground : "+status);
	}
	
	private void setScreenOnStatus(boolean isScreenOn) 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isScreenOff", !isScreenOn);
		editor.commit();
		
		if(AppConf.DEBUG) Log.i(TAG,"background isScreenOff : "+!isScreenOn);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(AppConf.DEBUG) Log.d(TAG, "Successfully returned to parent");
	}

	public void installTimer()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// With the default of 2 minutes, the timeout is 2 * 60 * 1000 = 120000 ms, and onTick
		// fires every 60000 ms but does nothing. Only onFinish matters. A changed "timeout"
		// preference takes effect only when installTimer runs again.
		int minutes = prefs.getInt("timeout", 2);
		int TIMER_TIMEOUT = (minutes * 60 * 1000);
		
		cdtimer = new CountDownTimer(TIMER_TIMEOUT, TIMER_TIMEOUT / 2) 
		{
			public void onTick(long millisUntilFinished) 
			{
			}

			public void onFinish() 
			{
				displayUnlockScreen();
			}
		};
	}

	private void stopTimer() 
	{
		cdtimer.cancel();
	}

	private void startTimer() 
	{
		cdtimer.start();
	}
	
	public void getLastSyncFragmant(boolean show)
	{
		// A fresh fragment is created on every call. When show is false, the previously shown
		// fragment, if any, is removed and lsf ends up null. Hiding when nothing was shown is a
		// no-op.
		LastSyncFragment shown = lsf;
		lsf = null;
		lsf = new LastSyncFragment();
		if(show)
		{
			getFragmentManager().beginTransaction().add(getLastSynchId(), lsf).commit();
		}
		else
		{
			if(shown != null)
				getFragmentManager().beginTransaction().remove(shown).commit();
			lsf = null;			
		}
	}
	
	public void getTimerAndRegisterReceiver()
	{
		// Must run before the first onResume, since startTimer and stopTimer dereference cdtimer.
		installTimer(); 
		registBroadcastReceiver();
	}
}
