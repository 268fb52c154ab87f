/*
 * Gathers static helpers for the app: preference writes, crash reporting through ACRA and a form
 * POST, app version lookup and comparison, downloading an APK to external storage and launching
 * its installer, notifications, soft-keyboard control and salted PBKDF2 passcode hashing. Several
 * static methods read the static context, which only the constructor sets, so a Util must be
 * constructed before sendErrorReport, getCurrentVersionName, DownloadFromUrl or installNow is
 * called. DownloadFromUrl and installNow build the same mobiliteam folder path under external
 * storage, and passcodeMatches parses the string layout that hashPasscode builds.
 */
package com.alvario.mobiliteam.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alvario.mobiliteam.R;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Util {

	/**
	 * Shared by every instance and every static method; each new Util overwrites it, so the most
	 * recently constructed context is the one used.
	 */
	private static Context context;
	private SharedPreferences sharedPreferences;

	/*
	 * error report constants
	 */
	public static final String ERROR_REPORT_URL = "http://errors.example/sendmail.php";

	public Util(Context c) {
		context = c;
	}

	/**
	 * Save data to preference
	 * 
	 * @param keyType "int", "string" or "boolean"
	 * @param key
	 * @param value
	 */
	public void savePreferences(String keyType, String key, Object value) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// The value must match the keyType, or the cast throws ClassCastException; a null value
		// for "int" or "boolean" fails when unboxed. An unrecognised keyType writes nothing, but
		// the editor is still committed.
		if (keyType.equals("int"))
			editor.putInt(key, (Integer) value);
		else if (keyType.equals("string"))
			editor.putString(key, (String) value);
		else if (keyType.equals("boolean"))
			editor.putBoolean(key, (Boolean) value);

		// commit writes synchronously and its boolean result is ignored.
		editor.commit();
	}

	/**
	 * Attach the user name and platform to ACRA crash reports
	 * 
	 * @param user_name
	 */
	static public void putCustomData(String user_name) {
		// Values put here are attached to every ACRA report sent afterwards, not only the next
		// one.
		ErrorReporter errorReporter = ACRA.getErrorReporter();
		errorReporter.putCustomData("USERNAME", user_name);
		errorReporter.putCustomData("PLATFORM", "android");
	}

	/**
	 * Send error report to server
	 * 
	 * @param url
	 * @param stackTrace
	 * @param userName
	 */

	static public void sendErrorReport(String url, String stackTrace,
			String userName, String crash_date) {
		// Username and platform travel as one free-text string rather than separate form fields.
		String customData = " USERNAME = " + userName + " PLATFORM = android";
		String phoneModel = getPhoneModel();

		// The POST blocks the calling thread until the server answers; failures are only logged,
		// and only when AppConf.DEBUG is set, so callers never learn whether the report arrived.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("PACKAGE_NAME", context
					.getPackageName()));
			nameValuePairs.add(new BasicNameValuePair("CUSTOM_DATA", customData));
			nameValuePairs
					.add(new BasicNameValuePair("PHONE_MODEL", phoneModel));
			nameValuePairs.add(new BasicNameValuePair("STACK_TRACE", stackTrace));
			nameValuePairs.add(new BasicNameValuePair("USER_CRASH_DATE",
					crash_date));

			// The five pairs are sent URL-encoded as an application/x-www-form-urlencoded body.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpclient.execute(httppost);

		} catch (ClientProtocolException ex) {
			if (AppConf.DEBUG)
				Log.d("MiWavezUtil", "ClientProtocolException = "
						+ ex.getMessage());
		} catch (IOException ex) {
			if (AppConf.DEBUG)
				Log.d("MiWavezUtil", "IOException = " + ex.getMessage());
		}
	}

	/**
	 * 
	 * @return Phone model
	 */
	static public String getPhoneModel() {
		return Build.MODEL;
	}
	public static String getCurrentVersionName() {
        
       PackageInfo pInfo=null;
		try {
			// Looks up this app's own package with flags 0, which is enough for versionName.
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			if(AppConf.DEBUG)
				e.printStackTrace();
		}
     
        return pInfo.versionName;
	}
	public static  void DownloadFromUrl(String DownloadUrl, String fileName) {

		 if(AppConf.DEBUG)
			  Log.v("DownloadFromUrl", " download method["+DownloadUrl+"]");
		try {

			File root = Environment.getExternalStorageDirectory();
			
			String filepath = root.getAbsolutePath() + "/mobiliteam";
			if (AppConf.DEBUG)
			Log.v(context.getClass().getName(), " while downloading filepath["
					+ filepath + "]");
			File dir = new File(filepath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			URL url = new URL(DownloadUrl + fileName);
			File file = new File(dir, fileName);
			if (AppConf.DEBUG)
				Log.v(context.getClass().getName(),
						"ANM download about to begin");
			long startTime = System.currentTimeMillis();
			if (AppConf.DEBUG)
				Log.d("DownloadManager", "download begining");
			if (AppConf.DEBUG)
				Log.d("DownloadManager", "download url:" + url);
			if (AppConf.DEBUG)
				Log.d("DownloadManager", "downloaded file name:" + fileName);

			/*
			 * Open a connection to that URL.
			 */
			URLConnection ucon = url.openConnection();
			// Only the connect phase is limited to 60 seconds.
			ucon.setConnectTimeout(60000);

		
			/*
			 * Define InputStreams to read from the URLConnection.
			 */
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			/*
			 * Read bytes to the file until there is nothing more to read.
			 */
			byte[] buffer = new byte[1024];
			int current = 0;

			FileOutputStream fos = new FileOutputStream(file);
			// Copies in 1024-byte chunks until read reports end of stream.
			while ((current = bis.read(buffer)) > 0) {
				fos.write(buffer, 0, current);

			}

			fos.flush();
			fos.close();

	

			if (AppConf.DEBUG)
				Log.d("DownloadManager",
						"download ready in"
								+ ((System.currentTimeMillis() - startTime) / 1000)
								+ " sec");
		
			// Reached only after the whole file is written; any exception above skips the install.
			installNow(fileName);
		

		} catch (IOException e) {
			if (AppConf.DEBUG)
				Log.d("DownloadManager io", "Error: " + e);
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.d("DownloadManager", "Error: " + e);
		}
	}
	
	public static void installNow(String apkname) {
		File root = Environment.getExternalStorageDirectory();
		
		// Must match the folder DownloadFromUrl writes to, since only the file name is passed
		// between them.
		String filepath = root.getAbsolutePath() + "/mobiliteam/"+apkname;
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed because the stored context may not be an Activity, and starting an activity from
		// a non-Activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	/**
	 * Both strings need at least two dot-separated numeric parts, or parsing throws; a missing
	 * third part counts as 0. Example: old "1.2.3", new "1.3.0" gives equal majors and 3 > 2
	 * minors, so it returns 2.
	 */
	public static int compareVersion(String oldV,String newV) {
		String[] oldversion = oldV.split("\\.");
		String[] newversion = newV.split("\\.");
		int omajor=Integer.parseInt(oldversion[0]);
		int ominor=Integer.parseInt(oldversion[1]);
		int orevise=oldversion.length > 2 ? Integer.parseInt(oldversion[2]) : 0;
		int nmajor=Integer.parseInt(newversion[0]);
		int nminor=Integer.parseInt(newversion[1]);
		int nrevise=newversion.length > 2 ? Integer.parseInt(newversion[2]) : 0;
		// Identical strings return 0 directly, but "1.0" and "1.0.0" also reach 0 below, because
		// neither part is greater.
		if(oldV.equalsIgnoreCase(newV))
			return 0;
		else {
			if(nmajor>omajor)
			return 1;
			else if(nmajor==omajor && nminor>ominor)
			return 2;
			else if(nmajor==omajor && nminor==ominor && nrevise>orevise)
				return 3;
		}
		
		// Also returned when the new version is older, so a downgrade reads as no update.
		return 0;
		/*
		 * return 0 if no update.
		 * 1 major release.
		 * 2 minor release.
		 * 3 Revise .
		 */
	
		
	}
	public static void getNotification(String msg,Context context,int notificationID) {
		 NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(context);
		 mBuilder.setContentTitle("Mobiliteam:");
		 mBuilder.setContentText(msg);
		 mBuilder.setSmallIcon(R.drawable.logo);
		  
		 NotificationManager mNotificationManager =
		   (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		  
		 // Reusing a notificationID replaces the earlier notification with that ID instead of
		 // adding a second one.
		 mNotificationManager.notify(notificationID, mBuilder.build());
		 
	 }
	 public static void hideSoftKeyboard(Context activity, EditText phoneInput) {
	        
	        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        // The EditText only supplies the window token; flags 0 hide the keyboard regardless of
	        // how it was shown.
	        inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
	}
	 public static void toggleSoftKeyboard(Context activity, EditText phoneInput) {
	        
	        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputMethodManager.toggleSoftInputFromWindow(phoneInput.getWindowToken(), 0,0);
	}

	/**
	 * A passcode as it is stored: "pbkdf2:", a random salt, ":" and the PBKDF2 hash of the
	 * passcode with that salt, both in hex.
	 */
	public static String hashPasscode(String pass) {
		// A fresh 16-byte salt per call means hashing the same passcode twice yields different
		// strings, so checks must go through passcodeMatches rather than comparing hashes.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return "pbkdf2:" + toHex(salt) + ":" + toHex(pbkdf2(pass, salt));
	}

	/** Whether pass is the passcode that hashPasscode stored as stored. */
	public static boolean passcodeMatches(String stored, String pass) {
		// A null or malformed stored value yields false instead of throwing.
		String[] parts = stored == null ? new String[0] : stored.split(":");
		if (parts.length != 3 || !parts[0].equals("pbkdf2"))
			return false;
		// Each pair of hex digits becomes one byte, so the 32-character salt from hashPasscode
		// decodes back to 16 bytes.
		byte[] salt = new byte[parts[1].length() / 2];
		for (int i = 0; i < salt.length; i++)
			salt[i] = (byte) Integer.parseInt(parts[1].substring(2 * i, 2 * i + 2), 16);
		// Re-derives with the decoded salt and compares the 64-character hex forms of the 256-bit
		// hashes.
		return toHex(pbkdf2(pass, salt)).equals(parts[2]);
	}

	private static byte[] pbkdf2(String pass, byte[] salt) {
		try {
			// 10000 iterations of HMAC-SHA1 producing a 256-bit (32-byte) key; a missing algorithm
			// is rethrown unchecked.
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(pass.toCharArray(), salt, 10000, 256)).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		return sb.toString();
	}
}
