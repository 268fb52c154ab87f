/*
 * Verifies a phone number and token against the server and routes the user onward. onCreate first
 * seeds the settings in DatabaseHandler and clears the lock flags used by MTActivity. checkAccess
 * then jumps straight to the main or profile screen for members who are already verified. Tapping
 * verify checks both fields, then either shows a connection error or runs DownloadTextTask. That
 * task fetches the response off the main thread and stores the member ID. doJsonParsing then turns
 * the numeric Result into a ResultCode name. On success it stores the mobile number and profile
 * and opens LoadingActivity with the raw response.
 */
package com.alvario.mobiliteam.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.NetworkManager;
import com.cynolin.mobiliteam.lib_communication.exception.CommException;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;
import com.alvario.mobiliteam.LoadingActivity;
import com.alvario.mobiliteam.MainActivity;
import com.alvario.mobiliteam.ProfileActivity;
import com.alvario.mobiliteam.R;
import com.alvario.mobiliteam.urls.UrlRepository;
import com.alvario.mobiliteam.utils.LockScreenWidget;
import com.alvario.mobiliteam.utils.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity 
{
	private EditText mobile;
	private EditText token;
	private Button verifytoken;
	private String sMobile;
	private String sToken;
	TextView poweredBy;
	private Context mContext;
	private ProgressDialog progressBar;
	private String firstname;
	private String lastname;
	private String email;
	private String hintquestion;
	private String hintanswer;
	private SharedPreferences sharedPreferences;
	private NetworkInfo.State state;
	private BroadcastReceiver networkStateReceiver;
	private String TAG = getClass().getName();
	/**
	 * The position in this list is the integer the server returns in "Result": 0 is ValidToken, 1
	 * InvalidToken, 2 MemberDoesNotExist, 3 TokenExpired, 4 TokenUsed, 5 InvalidParams.
	 */
	private List<String> ResultCode = Arrays.asList("ValidToken", "InvalidToken", "MemberDoesNotExist", "TokenExpired", "TokenUsed", "InvalidParams");
	/**
	 * Written by DownloadTextTask on its worker thread and later forwarded as the "ProfileJSON"
	 * extra by gotoProfileScreen.
	 */
	private String result = "";
	private String appversion;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		if (AppConf.DEBUG) 
			Log.i("Sequence", "Creating LoginActivity");

		mContext = this;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Runs before checkAccess, so checkAccess reads settings only after insertSettings has
		// been called for each key it reads. It also resets the SharedPreferences lock flags, so
		// MTActivity screens do not lock on their first resume.
		initPreferences();

		setContentView(R.layout.login_activity);

		mobile = (EditText) findViewById(R.id.edittext_mobile);
		token = (EditText) findViewById(R.id.edittext_token);
		verifytoken = (Button) findViewById(R.id.button_verifyToken);
		poweredBy = (TextView) findViewById(R.id.poweredBy);

		// May start another activity and finish this one. The rest of onCreate still runs in that
		// case.
		checkAccess();

		progressBar = new ProgressDialog(mContext);

		/** BUTTON VERIFY **/
		verifytoken.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Both fields are validated before pass is checked, so the user sees every field
				// error at once.
				boolean pass = true;

				sMobile = mobile.getText().toString();
				sToken = token.getText().toString();

				if (!isValidPhone(sMobile)) 
				{
					pass = false;
					mobile.setError("Phone number is Invalid!");
				} 
				else 
				{
					mobile.setError(null);
				}

				if (sToken.length() == 0) 
				{
					pass = false;
					token.setError("Token is Required!");
				} 
				else 
				{
					token.setError(null);
				}

				if (pass) 
				{
					Util.putCustomData(sMobile);
					// The progress dialog is shown only on the onNetworkUp path. The offline path
					// goes straight to the error dialog.
					if (isConnectedToInternet()) 
					{
						onNetworkUp();
					}
					else 
					{
						onNetworkDown();
					}

					if (AppConf.DEBUG)
						Log.i(getClass().getName(), "click");

				} 
			}
		});

		findViewById(R.id.button_requestToken).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				gotoRequestTokenScreen();
			}
		});

		try 
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// appversion stays null if the package lookup fails. The failure is only logged in
			// debug builds.
			appversion = pInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			if (AppConf.DEBUG)
				e.printStackTrace();
		}

		loadFonts();
	}

	protected void doLogin() 
	{

	}

	public boolean isConnectedToInternet() 
	{
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) 
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) 
			{
				for (int i = 0; i < info.length; i++) 
				{
					// Returns true as soon as any network reports CONNECTED. A missing
					// connectivity service or a null info array gives false.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) 
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	private void initPreferences() 
	{
		DatabaseHandler db = new DatabaseHandler(this);
		db.insertSettings("isVerified", "false");
		db.insertSettings("isProfileSubmitted", "false");
		db.insertSettings("lockcode", "");
		db.insertSettings("isLoggedIn", "false");
		db.insertSettings("Mobile", "");
		db.insertSettings("appversion", "");
		db.insertSettings("HintQuestion", "");
		db.insertSettings("HintAnswer", "");
		db.insertSettings("MemberID", "");
		db.insertSettings("AppNewerVersion", "");
		db.insertSettings("AppNewerVersionReminder", "0");
		db.insertSettings("AppNewerVersionDay", "0");
		db.insertSettings("bluetoothPrinterMac", "");
		db.insertSettings("bluetoothPrinterName", "");

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("isAppInBackground", false);
		editor.putBoolean("isScreenOff", false);
		editor.commit();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	private void gotoMainScreen() 
	{
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		startActivity(intent);
		// LockScreenWidget is started after MainActivity, so it opens on top and the user unlocks
		// before reaching the main screen. finish drops the login screen from the back stack.
		Intent i = new Intent(mContext, LockScreenWidget.class);
		startActivity(i);
		finish();
	}

	private void gotoProfileScreen() 
	{
		if (AppConf.DEBUG)
			Log.i("LOADING", "Go to Profile Screen");

		Intent intent = new Intent(mContext, LoadingActivity.class);
		// Only the "ProfileJSON" extra is guaranteed to carry data here. The name, email and hint
		// fields are never assigned in this class, so they hold null.
		intent.putExtra("FirstName", firstname);
		intent.putExtra("LastName", lastname);
		intent.putExtra("Email", email);
		intent.putExtra("HintQuestion", hintquestion);
		intent.putExtra("HintAnswer", hintanswer);
		intent.putExtra("ProfileJSON", result);
		startActivity(intent);
		finish();

	}

	private void gotoRequestTokenScreen() 
	{
		Intent intent = new Intent(mContext, RequestTokenActivity.class);
		startActivity(intent);
	}

	private void checkAccess() 
	{
		DatabaseHandler dbhandler = new DatabaseHandler(getBaseContext());
		// Boolean.parseBoolean gives true only for "true" in any letter case, so a null or missing
		// setting counts as false. For example, "true" and "false" route to ProfileActivity, while
		// an unverified user stays on this screen.
		boolean isVerified = Boolean.parseBoolean(dbhandler.getSettings("isVerified"));
		boolean isProfileSubmitted = Boolean.parseBoolean(dbhandler.getSettings("isProfileSubmitted"));

		if (AppConf.DEBUG)
			Log.d(TAG, "isVerified : " + isVerified + " \n isProfileSubmitted : " + isProfileSubmitted);

		if (isVerified && isProfileSubmitted) 
			gotoMainScreen();
		else if (isVerified && !isProfileSubmitted) 
		{
			Intent intent = new Intent(mContext, ProfileActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void installNetworkSateListener() 
	{
		networkStateReceiver = new BroadcastReceiver() 
		{
			public void onReceive(Context context, Intent intent) 
			{
				Bundle bundleExtras = intent.getExtras();
				NetworkInfo info = (NetworkInfo) bundleExtras.getParcelable("networkInfo");
				
				state = info.getState();
				
				if (AppConf.DEBUG)
					Log.d("InternalBroadcastReceiver", info.toString() + " " + state.toString());
			}
		};
		/** register your receiver with appropriate action **/
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); // network state changed
		registerReceiver(networkStateReceiver, intentFilter);
	}

	private void uninstallNetworkStateListener() 
	{
		if (networkStateReceiver != null)
			unregisterReceiver(networkStateReceiver);
	}

	private void onNetworkUp() 
	{
		if (AppConf.DEBUG)
			Log.i("Sequence", "on NetworkUp()");

		showProgressDialog();
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("mobile", sMobile);
		paramsMap.put("token", sToken);
		
		// The mobile number and token go in as query parameters of the URL registered under
		// "URL_VERIFY_TOKEN", and the download runs asynchronously. The progress dialog stays up
		// until onPostExecute hides it.
		String url = UrlRepository.getInstance(mContext).getEncodedUrl("URL_VERIFY_TOKEN", "", paramsMap, 0);
		
		DownloadTextTask dtt = new DownloadTextTask();
		dtt.execute(url);
	}

	private void onNetworkDown() 
	{
		hideProgressDialog();
		showAlertDialog("Unable to connect!!", "Please check your internet connection.");
	}
	
	private void showAlertDialog(String title, String message) 
	{
		AlertDialog.Builder alertbuilder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_notifymsg, null);
		final AlertDialog alertdialog = alertbuilder.create();
		alertdialog.setView(view);
		alertdialog.setTitle(title);
		alertdialog.setIcon(R.drawable.error);

		TextView msgview = (TextView) view.findViewById(R.id.textview_message);
		msgview.setText(message);
		Button dialogButton = (Button) view.findViewById(R.id.button_OK);
		dialogButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				alertdialog.dismiss();
			}
		});
		alertdialog.show();
	}

	private boolean isValidPhone(CharSequence target) 
	{
		// Uses the platform phone pattern against the whole input. Null is rejected before
		// matching.
		return target == null ? false : Patterns.PHONE.matcher(target).matches();
	}

	private void loadFonts() 
	{
		Typeface HelveticaNeue_Bold = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Bd.otf");
		Typeface HelveticaNeue_Medium = Typeface.createFromAsset(getAssets(),"HelveticaNeueLTStd-Md.otf");

		mobile.setTypeface(HelveticaNeue_Medium);
		token.setTypeface(HelveticaNeue_Medium);
		verifytoken.setTypeface(HelveticaNeue_Bold);
	}

	private void showProgressDialog()
	{
		// The dialog is cancelable, so the user can dismiss it while the request keeps running.
		progressBar.setCancelable(true);
		progressBar.setMessage("Processing Request. Please wait...");
		progressBar.show();
	}

	private void hideProgressDialog() 
	{
		progressBar.dismiss();
	}
	
	private void doJsonParsing(String responsedata) 
	{
		if (AppConf.DEBUG)
			Log.i("Sequence", "doJsonParsing");

		String tokenResponse = responsedata;

		// The literal "error" and an empty body both count as a server failure and show the
		// generic error dialog.
		if (tokenResponse.equals("error") || tokenResponse.length() == 0) 
			showAlertDialog("Error from server!!", "Please try again later.");
		else 
		{
			try 
			{
				JSONObject jsonObject = new JSONObject(tokenResponse);
				// A missing or null "Result" shows nothing. Malformed JSON is only logged in debug
				// builds.
				if (!jsonObject.isNull("Result"))
				{
					int tokenStatus = jsonObject.getInt("Result");
					
					// ValidToken sits at index 0, so this branch runs only when Result is 0.
					if (tokenStatus == ResultCode.indexOf("ValidToken")) 
					{
						DatabaseHandler dbHandler = new DatabaseHandler(mContext);
						dbHandler.updateSettings("Mobile", sMobile);

						Profile profile = new Profile(tokenResponse);

						DatabaseHandler dbhandler = new DatabaseHandler(getBaseContext());
						dbhandler.insertProfile(profile);
						
						if (AppConf.DEBUG) Log.d("LOADING", "inserting profile in database");
						
						gotoProfileScreen();
					}
					else 
						showAlertDialog("Error!!", ResultCode.get(tokenStatus));
				}
			}
			catch (JSONException e) 
			{
				if (AppConf.DEBUG)
					e.printStackTrace();
			}
		}
	}
	
	// Downloads the token verification response and stores the member ID from it
	private class DownloadTextTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... urls) 
		{
			if (AppConf.DEBUG) 	Log.i("LOADING", "DownloadTask Do in BackGround");

			NetworkManager networkTask = new NetworkManager(mContext);
			
			// result is set to null first, so a CommException from downloadText leaves it null.
			// onPostExecute relies on this to detect a failed connection.
			result = null;
			String resultCode = "";
			
			try 
			{
				result = networkTask.downloadText(urls[0]);
				
				if (AppConf.DEBUG) 	Log.i("LoginActivity", "Download Task Result: " + result);

				if (AppConf.DEBUG) Log.i("LOADING", "Download Task Result: ");

				try 
				{
					JSONObject json = new JSONObject(result);
					// getString returns the numeric Result as text, so a Result of 0 compares
					// equal to "0" here.
					if (json.has("Result"))
						resultCode = json.getString("Result");
					
					if (resultCode.equalsIgnoreCase("0")) 
					{
						if (json.has("Member")) 
						{
							JSONObject member = (JSONObject) json.get("Member");
							if (member.has("ID")) 
							{
								String ID = member.getString("ID");
								DatabaseHandler databaseHandler = new DatabaseHandler(mContext);
								databaseHandler.updateSettings("MemberID", ID);
								if (AppConf.DEBUG) 	Log.i("LoginActivity", "ID from First JSon: " + ID);
							}
						} 
						else 
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									Toast.makeText(mContext, "Invalid Token", Toast.LENGTH_LONG).show();
								}
							});
					}
				} 
				catch (JSONException e) 
				{
					if (AppConf.DEBUG) 	Log.e("LoginActivity", "Error: " + e.getMessage());
					if (AppConf.DEBUG) Log.e("LOADING", "Error: " + e.getMessage());
				}

			} 
			catch (CommException e) 
			{
				if (AppConf.DEBUG)
					Log.e(TAG, e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			if (AppConf.DEBUG)
				Log.i("LOADING", "Download Task onPostExecute");

			hideProgressDialog();
			// Null means downloadText threw a CommException. In that case the user is told the
			// connection failed.
			if (result != null) 
				doJsonParsing(result);
			else
				onNetworkDown();
		}
	}
}
