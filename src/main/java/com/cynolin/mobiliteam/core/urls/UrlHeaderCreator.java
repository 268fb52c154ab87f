/*
 * Gathers device details from PhoneStatus, default shared preferences, telephony, the package
 * manager and the locale into request headers. getHeader returns a flat string for mode 0 or 1.
 * getHeaderstatic fills a JSON object with identification, firmware, battery, stored location, app
 * version, language and cell data, and wraps it in a HeaderInfo. In that HeaderInfo the
 * query-string part is empty for modes 0 and 1 and null otherwise. Each call creates its own
 * PhoneStatus, but identificationType is an instance field that both methods overwrite.
 */
package com.cynolin.mobiliteam.core.urls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.core.util.PhoneStatus;

import java.util.Locale;

import org.json.JSONObject;

public class UrlHeaderCreator {
	
	private String manufacturer;
	private String model;
	private String firmware;
	private String OS = "Android";
	private String identificationNumber;
	private String identificationType;
	private int level;
	private int scale;
	private PhoneStatus phoneStatus;
	private Context mContext;
	/**
	 * Values other than 0 and 1, including MODE_NONE, match no case in either switch, so the
	 * string header stays null.
	 */
	public final static int MODE_LOGIN = 0;
	public final static int MODE_ALL = 1;
	public final static int MODE_NONE = 2;

	public UrlHeaderCreator(Context context) {
		mContext = context;
	}

	/**
	 * Returns null for any mode but 0 or 1; mode 0 joins identity and hardware fields with commas,
	 * mode 1 joins identity, firmware and battery with ampersands.
	 */
	public String getHeader(int mode) {

		String header = null;
		phoneStatus = new PhoneStatus();
		identificationNumber = phoneStatus.getDeviceID(mContext);
		firmware = phoneStatus.getFirmware();

		switch (mode) {
		
		case 0:
			identificationType = "IMEI";
			model=phoneStatus.getModel();
			manufacturer=phoneStatus.getManufacturer();
			header = "IdentificationNumber=" + identificationNumber + ","
					+ "IdentificationType=" + identificationType + "," + "OS="
					+ OS + "," + "Manufacturer=" + manufacturer + "," + "Model="
					+ model + "," + "Firmware=" + firmware;
			break;
		case 1:
			int[] levelscale = new int[2];
			// The returned array replaces the one just allocated; index 0 is read as the level and
			// index 1 as the scale.
			levelscale = phoneStatus.getBatteryLevel_Scale(mContext);
			level = levelscale[0];
			scale = levelscale[1];
			header = "IdentificationNumber=" + identificationNumber + "&"
					+ "Firmware=" + firmware+ "&"
					+ "BatteryLevel=" + level + "&" + "BatteryScale=" + scale;
			break;
		
		}

		return header;
	}
	
	public HeaderInfo getHeaderstatic(int mode){
		JSONObject jsonMaker = null;
		String header = null;
		
		// Location comes from preferences as stored strings, each defaulting to "0" when its key
		// is absent.
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		
		String appversion=getCurrentVersionName(mContext);
		
		String latitude=sharedPreferences.getString("latitude", "0");
		String longitude=sharedPreferences.getString("longitude", "0");
		String altitude=sharedPreferences.getString("altitude", "0");
		
		PhoneStatus phoneStatus = new PhoneStatus();
		
		String identificationNumber = phoneStatus.getDeviceID(mContext);
		// without a device id the Wi-Fi MAC address identifies the device
       if(identificationNumber == null){
        	identificationType="MAC";
        	WifiManager wm = (WifiManager)mContext.getSystemService( Context.WIFI_SERVICE );
        	String mac = wm.getConnectionInfo().getMacAddress();
			identificationNumber = mac;
        }
        else
        	identificationType="IMEI";

       

		String firmware = phoneStatus.getFirmware();
		int[] levelscale = new int[2];
		
		levelscale = phoneStatus.getBatteryLevel_Scale(mContext);
		int level = levelscale[0];
		int scale = levelscale[1];
		

		try {

			// If any put or getCellId throws, for example when the cell location is not a
			// GsmCellLocation, filling stops there; the keys already put remain and the object is
			// still returned.
			jsonMaker = new JSONObject();
			jsonMaker.put("IdentificationNumber", identificationNumber);
			jsonMaker.put("IdentificationType", identificationType);
			jsonMaker.put("OS", OS);
			jsonMaker.put("Firmware", firmware);
			jsonMaker.put("BatteryLevel", level);
			jsonMaker.put("Longitude",longitude);
			jsonMaker.put("Latitude", latitude);
			jsonMaker.put("Altitude", altitude);
			jsonMaker.put("BatteryScale", scale);
			jsonMaker.put("AppVersion", appversion);
	
			jsonMaker.put("Language", getLanguage());
			String[] cellocation=getCellId();
		    jsonMaker.putOpt("CellID", cellocation[0]);
		    jsonMaker.put("LocationAreaCode", cellocation[1]);
		    
		    if(AppConf.DEBUG)
		        Log.d("UrlHeaderCreater", jsonMaker.toString());
		   
		    	
		} catch (Exception e) {
			 if(AppConf.DEBUG)
				Log.e("UrlHeaderCreater", "JSONMAKEr excepitonj "+ e.toString());
		}

		// Modes 0 and 1 both leave an empty query-string header, so UrlRepository appends only its
		// own parameters; any other mode leaves it null.
		switch (mode) {
		
		case 0:
			String model=phoneStatus.getModel();
			String manufacturer = phoneStatus.getManufacturer();
			header = "IdentificationNumber=" + identificationNumber + "&"
					+ "IdentificationType=" + identificationType + "&" + "OS="
					+ OS + "&" + "Manufacturer=" + manufacturer + "&" + "Model="
					+ model + "&" + "Firmware=" + firmware;
			header= "";
			break;
		case 1:

			header= "";
			break;	
		}
		
		 if(AppConf.DEBUG)
		     Log.i("DMatrics",jsonMaker.toString());
		// The JSON object is passed by reference, so later changes to it would show through
		// HeaderInfo.getHeader.
		HeaderInfo Head = new HeaderInfo(header ,jsonMaker);

		
		return Head;
	
	}
	//send the language and country code 
	public String getLanguage()
	{
		// Example: a default locale of English in the US gives "en-US"; a locale with no country
		// gives a trailing dash, as in "en-".
		return Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry();
	}
	
	
	///get cell id and location area code
	public String[] getCellId()  //it gives both cid and lac
	{
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cellLocation = (GsmCellLocation)telephonyManager.getCellLocation();
		// Masking keeps the low 16 bits, so the unknown value -1 becomes 65535; element 0 of the
		// result is the cell id and element 1 the area code.
		int cid = (cellLocation.getCid() & 0xffff);
		int lac = (cellLocation.getLac() & 0xffff);
		
		return new String[] {cid+"",lac+""};
	}
	
	/**
	 * Returns the versionName of the context's own package, which getHeaderstatic sends as
	 * AppVersion.
	 */
	public String getCurrentVersionName(Context context){
	    PackageInfo pInfo = null;

	    try {
	        pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e) {
	    	if(AppConf.DEBUG)
	        e.printStackTrace();
	    }
	    String version = pInfo.versionName;
	    if(AppConf.DEBUG)
	    Log.i("UPGRADE", version);
	    return version;
	}
	
}
