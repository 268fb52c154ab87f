/*
 * Static helpers for app upkeep: posting crash reports as an HTTP form, reading device and package
 * details, downloading a package file to external storage and starting its install, and comparing
 * two VersionDetail records to decide whether an update exists. Every method that touches the
 * Android context reads a static field that only the constructor sets. An instance must therefore
 * be created once before sendErrorReport, getCurrentVersionName, DownloadFromUrl, installNow or
 * the pattern getters are called. DownloadFromUrl hands off to installNow, and both build the same
 * path under the external storage directory.
 */
package com.cynolin.mobiliteam.lib_communication.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Util {
	public static final String ERROR_REPORT_URL = "http://errors.example/sendmail.php";
	/**
	 * Shared update flags; within this class only isNewUpdate writes one, and it only ever sets
	 * IS_MAJOR to true.
	 */
	public static boolean IS_MINOR = false;
	public static boolean IS_MAJOR = false;
	public static boolean IS_REVISION = false;
	
	public static String CURRENT_VERSION_NAME = "";
	/**
	 * Read by all static methods that need Android services; stays null until the constructor
	 * runs.
	 */
	private static Context context;
	/**
	 * Sends five form fields in one blocking POST on the calling thread. The response is ignored,
	 * and protocol or I/O failures are only logged in debug builds, so the caller never learns
	 * whether the report arrived.
	 */
	public static void sendErrorReport(String url,String stackTrace,
			String userName,String utcDate){
		String customData = " USERNAME = "+userName
				+" PLATFORM = android";
		String phoneModel = Util.getPhoneModel();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("PACKAGE_NAME", context.getPackageName()));
			nameValuePairs.add(new BasicNameValuePair("CUSTOM_DATA",customData));
			nameValuePairs.add(new BasicNameValuePair("PHONE_MODEL",phoneModel));
			nameValuePairs.add(new BasicNameValuePair("STACK_TRACE", stackTrace));
			nameValuePairs.add(new BasicNameValuePair("USER_CRASH_DATE", utcDate));
			
			// UrlEncodedFormEntity percent-encodes each pair, so a multi-line stack trace travels
			// escaped inside a single field.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			httpclient.execute(httppost);

		} catch (ClientProtocolException e) {
			if(AppConf.DEBUG)Log.d("MiWavezUtil", "ClientProtocolException = "+e.getMessage() );
		} catch (IOException e) {
			if(AppConf.DEBUG)Log.d("MiWavezUtil", "IOException = "+e.getMessage() );
		}
	}
	public static String getPhoneModel(){
		return Build.MODEL;
	}
	
	/**
	 * Looks up this app's own package with no extra flags and returns its versionName.
	 */
	public static String getCurrentVersionName(){
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			if(AppConf.DEBUG)e.printStackTrace();
		}
		return pInfo.versionName;
	}
	
	/**
	 * Exists to store the context in the static field; the object itself holds no other state.
	 */
	public Util (Context context) {
		Util.context = context;
	}
	/**
	 * The remote address is DownloadUrl with fileName appended and no separator added, so
	 * DownloadUrl must end in a slash. For example, a base ending in "/apps/" plus "a.apk" fetches
	 * ".../apps/a.apk" and saves it as mobiliteam/a.apk under external storage.
	 */
	public static void DownloadFromUrl(String DownloadUrl, String fileName) {
		if(AppConf.DEBUG)Log.v("DownloadManager", " download method[" + DownloadUrl+"]");
		 
        try {
        	File root = Environment.getExternalStorageDirectory(); 
       
	    	String filepath = root.getAbsolutePath()+"/mobiliteam";
 
	    	if(AppConf.DEBUG)Log.v(context.getClass().getName(), " while downloading filepath[" + filepath+"]");
	    	File dir = new File (filepath);
	    	// Creates the folder and any missing parents before the output stream opens, because
	    	// FileOutputStream does not create directories.
	    	if(!dir.exists())
	    	{
		    		dir.mkdirs();
		    }
            URL url = new URL(DownloadUrl+fileName);
            File file = new File(dir, fileName);
            if(AppConf.DEBUG)Log.v(context.getClass().getName(), "ANM download about to begin");
            long startTime = System.currentTimeMillis();
            if(AppConf.DEBUG)Log.d("DownloadManager", "download begining");
            if(AppConf.DEBUG)Log.d("DownloadManager", "download url:" + url);
            if(AppConf.DEBUG)Log.d("DownloadManager", "downloaded file name:" + fileName);
            /* Open a connection to that URL. */
            URLConnection ucon = url.openConnection();
           
			
            /*
             * Define InputStreams to read from the URLConnection.
             */
            ucon.setConnectTimeout(60000);
            // The 60000 ms (60 s) connect timeout has to be set before this call, because
            // getInputStream is what opens the connection.
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
 
            /*
             * Read bytes to the Buffer until there is nothing more to read(-1).
             */
            int current = 0;
            byte[] buffer = new byte[1024];
            FileOutputStream  fos = new FileOutputStream(file);
           
            // read returns -1 at end of stream; each pass writes only the bytes actually read into
            // the 1024-byte buffer, so a short final chunk is not padded.
            while ((current = bis.read(buffer)) > 0) {
                    fos.write(buffer, 0, current);
            }
            fos.flush();
            fos.close();
           
            if(AppConf.DEBUG)Log.d("DownloadManager", "download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
           
            // Reached only after the whole file is written and closed; any exception above skips
            // the install and is only logged.
            installNow(fileName);
           
    } catch (IOException e) {
            if(AppConf.DEBUG)Log.d("DownloadManager", "Error: " + e);
            
    }catch(Exception e){
            if(AppConf.DEBUG)Log.d("DownloadManager", "Error: " + e);
    }
}

	/**
	 * Rebuilds the same path DownloadFromUrl wrote to and asks the system to open it as an Android
	 * package. FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
	 */
	public static void installNow(String apkname) {
		File root = Environment.getExternalStorageDirectory();
		String filepath = root.getAbsolutePath() + "/mobiliteam/" + apkname;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filepath)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);

	}

	/**
	 * Returns true only when both records and both IDs are non-null and the IDs differ. For
	 * example, IDs "12" and "13" give true, while "12" and "12" give false; version strings are
	 * never compared.
	 */
	public static boolean isNewUpdate(VersionDetail requestedVersion,
			VersionDetail version) {
		boolean result = true;
		if (requestedVersion == null) {
			if (AppConf.DEBUG)
				Log.d("UPGRADE", "New Updat requested is null");
			return false;
		} else if (version == null) {
			if (AppConf.DEBUG)
				Log.d("UPGRADE", "New Updat latest is null");
			return false;
		}
		if (AppConf.DEBUG)
			Log.d("UPGRADE", "Requested ID" + requestedVersion.ID);
		if (AppConf.DEBUG)
			Log.d("UPGRADE", "Latest ID" + version.ID);
		if ((requestedVersion.getID() != null) && (version.getID() != null)) {
			if (requestedVersion.getID().equals(version.getID()) == false) {
				// add check what all has been updated
				// for time being just assume there is a new update

				if (AppConf.DEBUG)
					Log.d("UPGRADE", "New Update Available");
				// A discontinued requested version marks the update as major through the shared
				// IS_MAJOR flag.
				if (requestedVersion.getDiscontinued()) {
					IS_MAJOR = true;
					if (AppConf.DEBUG)
						Log.d("UPGRADE", "Is a major update");
				} else {
					if (AppConf.DEBUG)
						Log.d("UPGRADE", "Not a major update");
				}
			} else {
				result = false;
				if (AppConf.DEBUG)
					Log.d("UPGRADE", "No new Update");
			}
		} else {
			result = false;
			if (AppConf.DEBUG)
				Log.d("UPGRADE", "No new Update");
		}
		return result;
	}

	/**
	 * Will return the system date pattern like, DD-MMM-yyyy,
	 */

	public String getSystemDatePattern() {
		// Asks Android for the user's short date format and returns its localized pattern. If the
		// returned format is not a SimpleDateFormat, or anything else throws, the empty string is
		// returned.
		String datePattern = "";
		try {
			SimpleDateFormat dateFormat;
			dateFormat = (SimpleDateFormat) android.text.format.DateFormat
					.getDateFormat(context);
			datePattern = dateFormat.toLocalizedPattern();
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e("Util", e.toString());
		}

		return datePattern;
	}

	/**
	 * Will return the system time pattern like, hh:mm:ss a
	 */

	public String getSystemTimePattern() {
		// Works like the date pattern getter but reads the system time format, so the result
		// follows the device's 12- or 24-hour setting.
		String datePattern = "";
		try {
			SimpleDateFormat dateFormat;
			dateFormat = (SimpleDateFormat) android.text.format.DateFormat
					.getTimeFormat(context);
			datePattern = dateFormat.toLocalizedPattern();
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e("Util", e.toString());
		}

		return datePattern;
	}
}
