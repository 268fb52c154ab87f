/*
 * Checks the server for a newer app build and, when one is due, broadcasts an upgrade prompt
 * inside this app's package. run() downloads the server's JSON with getLatestAppVerion(). It
 * builds a Parser that fills the shared latest, requested and jresult fields. It then uses
 * reminder settings kept in DatabaseHandler to decide whether showDialog() should fire. Parser
 * must be built before showDialog() or any getter runs, since they read the parser field.
 */
package com.cynolin.mobiliteam.lib_communication.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cynolin.mobiliteam.core.urls.UrlRepository;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.NetworkManager;
import com.cynolin.mobiliteam.lib_communication.exception.CommException;
import com.cynolin.mobiliteam.lib_communication.utils.Util;
import com.cynolin.mobiliteam.lib_communication.utils.VersionDetail;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateService implements Runnable {
	static public int UPDATE_COUNT = 0;
	public VersionDetail latest;
	public VersionDetail requested;
	public static final String LATEST = "LATEST";
	public static final String REQUEST = "REQUEST";
	/**
	 * Set by the Parser constructor and read by parse(), so the inner class and the outer object
	 * share one parsed tree.
	 */
	public JSONObject jresult;
	public Context context;
	public String result="";
	public String UPDATE_RESULT;
	public String BROADCAST_UPGRADE = "BROADCAST_UPGRADE";
	//Constructor
	public UpdateService(Context context) {
		this.context = context;
		if (AppConf.DEBUG)
			Log.d("UPGRADE", "updateService constructor");
	}

	@Override
	public void run() {
		if (AppConf.DEBUG)
			Log.i("ThreadCheck", "upgrade dwnld");
		if (AppConf.DEBUG)
			Log.d("UPGRADE", "updateService started");
		// An empty result covers both a failed download and an empty reply, and skips all
		// prompting.
		result = getLatestAppVerion();
		DatabaseHandler dbHandler = new DatabaseHandler(context);
		if(result != null && !result.equals("")){
			parser = new Parser(result);
			String currentversion=getCurrentVersionName(context);
			String newversion=parser.getVersion(LATEST);
			if (AppConf.DEBUG)
				Log.d("UPGRADE", "Current Version:"+currentversion+"   newVersion "+newversion);
			
			// Both VersionDetail objects were just filled by the Parser constructor, so this check
			// sees the server's current answer.
			if (Util.isNewUpdate(requested, latest)) {
				// Not updated to the latest version
				//Check if it is forced by counting reminders and version difference with latest Version from server.
				String prefVersion = dbHandler.getSettings("AppNewerVersion");
				String reminders = dbHandler.getSettings("AppNewerVersionReminder");
				// The reminder and day settings must hold integer text, or Integer.parseInt throws
				// and run() ends without a prompt.
				Integer prefReminders = Integer.parseInt(reminders);
				String day = dbHandler.getSettings("AppNewerVersionDay");
				Integer prefDay = Integer.parseInt(day);
				boolean displayReminder = false;
				// Only the day of the month is stored, so "another day" means a different day
				// number, not a later date.
				Integer today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				if (AppConf.DEBUG)
					Log.d("UPGRADE", "Version " + prefVersion + ", Reminder " + prefReminders + ", Day " + prefDay + ", Today " + today);
				// A new server version restarts the cycle: the count becomes 1, today is recorded,
				// and the prompt shows at once.
				if (!prefVersion.equals(newversion)) {
					if (AppConf.DEBUG)
						Log.d("UPGRADE", "Version difference");
					// Version number difference in both new version. Force by resetting
					dbHandler.updateSettings("AppNewerVersion", newversion);
					dbHandler.updateSettings("AppNewerVersionReminder", "1");
					dbHandler.updateSettings("AppNewerVersionDay", "" + today);
					displayReminder = true;
				} else if (prefReminders < 5 && today != prefDay) {
					// Same version. Check for max 5 reminders and atleast successive days.
					if (AppConf.DEBUG)
						Log.d("UPGRADE", "Insufficient Reminders");
					prefReminders += 1;
					dbHandler.updateSettings("AppNewerVersionReminder", "" + prefReminders);
					dbHandler.updateSettings("AppNewerVersionDay", "" + today);
					displayReminder = true;
				}
				// A discontinued requested version always prompts, whatever the reminder state,
				// and its prompt cannot be cancelled.
				if (displayReminder || requested.getDiscontinued()) {
					// Do the prompting
					if (AppConf.DEBUG)
						Log.d("UPGRADE", "In run method Util.IS_MAJOR");
					showDialog(requested.getDiscontinued() ? false : true);

				}
			}
		}
	}

	/**
	 * Sends kind=android, the installed versionName and the stored MemberID as parameters of the
	 * URL_GET_UPGRADE address. It returns the server text, or "" when the download throws
	 * CommException.
	 */
	public String getLatestAppVerion() {
		String result="";
		DatabaseHandler dbHandler = new DatabaseHandler(context);
		String memberId=dbHandler.getSettings("MemberID");
		Map<String, String> appender = new HashMap<String, String>();
		appender.put("kind", "android");
		appender.put("appversion", getCurrentVersionName(context));
		appender.put("MemberID", memberId);
		String downloadurl = UrlRepository.getInstance(context).getEncodedUrl("URL_GET_UPGRADE", "", appender, 1);
		if (AppConf.DEBUG)
			Log.d("UPGRADE", downloadurl);
		try {
			NetworkManager networkManager = new NetworkManager(context);
			result = networkManager.downloadText(downloadurl);
			if (AppConf.DEBUG)
				Log.d("UPGRADE", result);
		} catch (CommException e) {
			if (AppConf.DEBUG)
				Log.d("UPGRADE", "ERROR:getLatestAppVersion:" + e.toString());
		}
		return result;
	}


	/**
	 * Reads versionName of this app's own package from PackageManager. The same value is sent to
	 * the server and logged for comparison.
	 */
	public String getCurrentVersionName(Context context) {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			if (AppConf.DEBUG)
				e.printStackTrace();
		}
		String version = pInfo.versionName;
		if (AppConf.DEBUG)
			Log.i("UPGRADE", version);
		return version;
	}

	/**
	 * The prompt shows the latest version's download URI and name, even though the decision to
	 * prompt rests on the requested version.
	 */
	private void showDialog(boolean canCancel) {
		String downloadurl = parser.getDownloadURL(LATEST);
		String name = parser.getName(LATEST);
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_UPGRADE);
		// Limiting the intent to this package means only receivers inside the app get the upgrade
		// broadcast.
		intent.setPackage(context.getPackageName());
		intent.putExtra("url", downloadurl);
		intent.putExtra("name", name);
		intent.putExtra("IS_MAJOR", Util.IS_MAJOR);
		intent.putExtra("CAN_CANCEL", canCancel);
		context.sendBroadcast(intent);
	}

	Parser parser;
	/**
	 * Turns the reply text into jresult, then fills latest and requested in turn. Any parse
	 * failure is logged and leaves those fields as far as they got.
	 */
	class Parser{
		String result;
		
		public Parser (String result) {
			this.result = result;
			try {
				jresult = new JSONObject(result);
				parse(LATEST);
				parse(REQUEST);
			}catch(Exception e) {
				if (AppConf.DEBUG)
					Log.e("UPGRADE", "Parser Constructor: " + e.toString());
			}
		}

		/**
		 * Callers must pass the LATEST or REQUEST constant itself, because == compares references
		 * here. Each call replaces the target with a fresh VersionDetail, so missing keys leave
		 * its defaults.
		 */
		public void parse(String type) {
			if(type == REQUEST) {
				requested = new VersionDetail();
				JSONObject jrequest = null;
				try {
					if (jresult.has("RequestedVersion")) {
						String reqVer = jresult.getString("RequestedVersion");
						// A JSON null comes back from getString as the text "null", so a null
						// entry is skipped and leaves the object empty.
						if(reqVer != null && !reqVer.equals("null")) {
							jrequest = jresult.getJSONObject("RequestedVersion");
						}
						if(jrequest != null ) {
							if (jrequest.has("ID")) {
								requested.setID(jrequest.getString("ID"));
							}
							if (jrequest.has("KindValue")) {
								requested.setKindValue(jrequest.getString("KindValue"));
							}
							if (jrequest.has("CodeName")) {
								requested.setCodeName(jrequest.getString("CodeName"));
							}
							if (jrequest.has("Name")) {
								requested.setName(jrequest.getString("Name"));
							}
							if (jrequest.has("Version")) {
								requested.setVersion(jrequest.getString("Version"));
							}
							if (jrequest.has("DownloadUri")) {
								requested.setDownloadUri(jrequest.getString("DownloadUri"));
							}
							if (jrequest.has("Discontinued")) {
								// Discontinued is true only for the text "true" in any case; any
								// other value sets false.
								if (jrequest.getString("Discontinued").equalsIgnoreCase("true")) {
									requested.setDiscontinued(true);
								} else {
									requested.setDiscontinued(false);
								}
							}
						}
					}
				} catch (Exception e) {
					if (AppConf.DEBUG)
						Log.e("UPGRADE", "Parser parse REQUESTED: " + e.toString());
				}
			}
			if(type == LATEST) {
				latest = new VersionDetail();
				JSONObject jrequest = null;
			try {
				if(jresult.has("LatestVersion")) {
					String lasVer = jresult.getString("LatestVersion");
					if (lasVer != null && !lasVer.equals("null")) {
						jrequest = jresult.getJSONObject("LatestVersion");
					}
				if(jrequest != null ) {
					if (jrequest.has("ID")) {
						// get().toString() accepts the latest ID whether the server sends it as a
						// number or a string.
						latest.setID(jrequest.get("ID").toString());
					}
					if (jrequest.has("KindValue")) {
						latest.setKindValue(jrequest.getString("KindValue"));
					}
					if (jrequest.has("CodeName")) {
						latest.setCodeName(jrequest.getString("CodeName"));
					}
					if (jrequest.has("Name")) {
						latest.setName(jrequest.getString("Name"));
					}
					if (jrequest.has("Version")) {
						latest.setVersion(jrequest.getString("Version"));
					}
					if (jrequest.has("DownloadUri")) {
						latest.setDownloadUri(jrequest.getString("DownloadUri"));
					}
					if (jrequest.has("Discontinued")) {
						if (jrequest.getString("Discontinued").equalsIgnoreCase("true")) {
							latest.setDiscontinued(true);
						} else {
							latest.setDiscontinued(false);
						}
					}
				}
			}
			} catch (Exception e2) {
				if (AppConf.DEBUG)
					Log.e("UPGRADE", "Parser latest: " + e2.toString());
			}
		}
		}

		/**
		 * The getters below read requested for REQUEST and latest for any other argument.
		 */
		public String getDownloadURL(String type) {
			String url = "";
			if(type==REQUEST) {
				url = requested.getDownloadUri();
			} else {
				url = latest.getDownloadUri();
			}
			return url;
		}

		public String getVersion(String type) {
			String version="";
			if(type==REQUEST) {
				version = requested.getVersion();
			} else {
				version = latest.getVersion();
			}
			return version;
		}

		public String getName(String type) {
			String name="";
			if(type==REQUEST) {
				name = requested.getName();
			} else {
				name = latest.getName();
			}
			return name;
		}

		public boolean isDiscontinued(String type) {
			boolean discontinued;
			if(type==REQUEST) {
				discontinued = requested.getDiscontinued();
			} else {
				discontinued = latest.getDiscontinued();
			}
			return discontinued;
		}
		public String getID(String type) {
			String ID="";
			if(type==REQUEST) {
				ID = requested.getID();
			} else {
				ID = latest.getID();
			}
			return ID;
		}
	}
}
