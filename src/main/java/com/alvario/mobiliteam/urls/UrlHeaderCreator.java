/*
 * Builds device-identifying request data in two forms: a query-style string of key=value pairs and
 * a JSON object. Both are filled from PhoneStatus, default shared preferences, database settings
 * and the telephony and Wi-Fi services. getHeader returns only the string; getHeaderstatic returns
 * both wrapped in a HeaderInfo, and that is what UrlRepository uses. The mode constants choose
 * which pairs go into the string. Both methods overwrite instance fields such as
 * identificationType, so the last call decides what those fields hold.
 */
package com.alvario.mobiliteam.urls;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.cynolin.mobiliteam.core.urls.HeaderInfo;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.core.util.PhoneStatus;

import java.util.Locale;

import org.json.JSONObject;

public class UrlHeaderCreator {
	/**
	 * Modes for getHeader and getHeaderstatic; MODE_NONE, or any other value, falls to the default
	 * branch, which leaves the string null.
	 */
	public static final int MODE_LOGIN = 0;
	public static final int MODE_ALL = 1;
	public static final int MODE_NONE = 2;
	private String identificationNumber;
	private String identificationType;
	private String OS	=	"Android";
	private String manufacturer;
	private String model;
	private String firmware;
	private Context	mContext;
	private int level;
	private int scale;
	private PhoneStatus phoneStatus;

	/**
	 * 
	 * @param mContext context used to read device details
	 */
	public UrlHeaderCreator(Context mContext) {
		this.mContext = mContext;
	}
	/**
	 * Returns the url header string based on mode provided.
	 * @param urlMode mode of header required
	 * @return url header string of relevant device data
	 */
	public String getHeader(int urlMode){
		// A fresh PhoneStatus is made on every call, and the ID and firmware are read for every
		// mode, even MODE_NONE, which still returns null.
		String postParams = null;
		phoneStatus	= new PhoneStatus();
		identificationNumber	=	phoneStatus.getDeviceID(mContext);
		firmware	=	phoneStatus.getFirmware();
		switch (urlMode) {
		case MODE_LOGIN:
			identificationType	=	"IMEI";
			model	=	phoneStatus.getModel();
			manufacturer = phoneStatus.getManufacturer();
			// Values are joined as they are, with no URL encoding, so a model name containing a
			// space keeps the space here.
			postParams	=	"IdentificationNumber="+identificationNumber+"&IdentificationType="+identificationType+"&OS="+OS+"&Manufacturer="+manufacturer+"&Model="+model+"&Firmware="+firmware;
			break;
		case MODE_ALL:
			int[] levelscale = phoneStatus.getBatteryLevel_Scale(mContext);
			level	=	levelscale[0];
			scale	=	levelscale[1];
			// MODE_ALL sends battery level and scale as two raw ints, leaving the ratio to the
			// receiver, and carries no OS, model or IdentificationType.
			postParams	=	"IdentificationNumber="+identificationNumber+"&Firmware="+firmware+"&BatteryLevel="+level+"&BatteryScale="+scale;
			break;

		default:
			break;
		}
		return postParams;
	}
	
	public HeaderInfo getHeaderstatic(int urlMode){
		JSONObject jsonMaker = null;
		String postParams = null;
		// Location is read from strings stored under latitude, longitude and altitude; each one is
		// "0" when nothing has been stored.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		DatabaseHandler dbh = new DatabaseHandler(mContext);
		String appversion = dbh.getSettings("appversion");
		String latitude = sp.getString("latitude", "0");
		String longitude = sp.getString("longitude", "0");
		String altitude = sp.getString("altitude", "0");
		
		
		PhoneStatus phoneStatus	= new PhoneStatus();
		String identificationNumber = phoneStatus.getDeviceID(mContext);
		// When no device ID is available, the Wi-Fi MAC address is sent instead and the type
		// becomes MAC; the type appears only in the MODE_LOGIN string.
		if(identificationNumber == null)
		{
			identificationType	=	"MAC";
			WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			identificationNumber  = wm.getConnectionInfo().getMacAddress();
		}
		else{
			identificationType	=	"IMEI";
		}
		String firmware	=	phoneStatus.getFirmware();
		int[] levelscale = phoneStatus.getBatteryLevel_Scale(mContext);
		int level	=	levelscale[0];
		int scale	=	levelscale[1];
		
		// Any exception while filling the JSON is swallowed, and keys put before the failure stay,
		// so the object may be partial; for example, if getCellId throws, CellID and
		// LocationAreaCode are absent.
		try {
			jsonMaker = new JSONObject();
			jsonMaker.put("IdentificationNumber", identificationNumber);
			jsonMaker.put("OS", "Android");
			jsonMaker.put("Firmware", firmware);
			jsonMaker.put("BatteryLevel", level);
			jsonMaker.put("BatteryScale", scale);
			jsonMaker.put("Longitude", longitude);
			jsonMaker.put("Latitude", latitude);
			jsonMaker.put("Altitude", altitude);
			jsonMaker.put("AppVersion",appversion);
			jsonMaker.put("Language", getLanguage());
			
			// cell id and location area code
			String[] cellocation = getCellId();
			// putOpt would skip a null value, but getCellId always returns two strings.
			jsonMaker.putOpt("CellID",cellocation[0]);
			jsonMaker.put("LocationAreaCode", cellocation[1]);
	        
			if(AppConf.DEBUG){Log.d("UrlHeaderCreater", jsonMaker.toString());}
		} catch (Exception e) {
			if(AppConf.DEBUG){Log.e("UrlHeaderCreater","JSONMAKEr excepitonj");}
		}
		
		switch (urlMode) {
		case MODE_LOGIN:
			String model	=	phoneStatus.getModel();
			String manufacturer = phoneStatus.getManufacturer();
			postParams	=	"IdentificationNumber="+identificationNumber+"&IdentificationType="+identificationType+"&OS="+OS+"&Manufacturer="+manufacturer+"&Model="+model+"&Firmware="+firmware;
			break;
		case MODE_ALL:
			// An empty string makes getEncodedUrl append nothing, because it skips null and empty
			// headers alike.
			postParams = "";
			break;
		default:
			break;
		}
		HeaderInfo Head = new HeaderInfo(postParams, jsonMaker);
		if(AppConf.DEBUG){Log.e("DMatrics",jsonMaker.toString());}
		return Head;
	}
	
	public String getLanguage(){
		// Joins language and country with a dash, for example "en-US"; a locale with no country
		// gives "en-".
		return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
	}
	
	public  String[] getCellId() {
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
        // The mask keeps the low 16 bits, so a value of -1 becomes 65535. Both values are returned
        // as decimal strings, cell ID first.
        int cid = location.getCid()&0xffff;
        int lac = location.getLac()&0xffff;
        return new String[] {""+cid,""+lac};
    }
}
