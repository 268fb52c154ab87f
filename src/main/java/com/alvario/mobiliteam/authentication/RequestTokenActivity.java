/*
 * Collects a phone number, checks it against Android's phone pattern, stores it through
 * Util.putCustomData and then waits for a connectivity broadcast before sending anything. On a
 * connected state it shows a progress dialog and downloads text from the token-request URL on a
 * background task, passing the number as the "mobile" parameter. A reply of "error" raises an
 * alert, and any other reply shows a toast and closes the screen. The number travels from the
 * click handler to onNetworkUp only through the sMobile field.
 */
package com.alvario.mobiliteam.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.exception.MTException;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.NetworkManager;
import com.alvario.mobiliteam.R;
import com.alvario.mobiliteam.urls.UrlRepository;
import com.alvario.mobiliteam.utils.Util;

import java.util.HashMap;
import java.util.Map;

public class RequestTokenActivity extends Activity {

	/**
	 * Written by the request button's click handler before the listener is installed and read
	 * later in onNetworkUp, so a second tap before the broadcast arrives changes the number that
	 * is sent.
	 */
	private String sMobile;
	/**
	 * One dialog is reused for every request: shown in onNetworkUp and dismissed in onPostExecute
	 * or onNetworkDown.
	 */
	private ProgressDialog progressBar;
	private String TAG = this.getClass().getName();
	private Context context = this;
	/**
	 * Holds the most recently installed receiver, which is the one uninstallNetworkStateListener
	 * unregisters.
	 */
	private BroadcastReceiver networkStateReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.requesttoken_activity);

		progressBar = new ProgressDialog(this);

		findViewById(R.id.button_requestToken).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean pass = true;
						EditText mobile = (EditText) findViewById(R.id.edittext_requesttoken_mobile);
						sMobile = mobile.getText().toString();
						// A null or empty entry fails here, so nothing is stored or sent.
						if (!isValidPhone(sMobile)) {
							pass = false;
							mobile.setError("Phone number is Invalid!");
						} else {
							// Clears an error left by an earlier invalid attempt.
							mobile.setError(null);
						}

						if (pass) {
							Util.putCustomData(sMobile);
							// The request itself is deferred until the connectivity receiver
							// reports a state.
							installNetworkSateListener();
						}
					}
				});

		findViewById(R.id.text_verify_access_token).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	/**
	 * Fetches urls[0] off the main thread; an MTException is only logged and turns the result into
	 * null.
	 */
	private class DownloadTextTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			if (AppConf.DEBUG) {
				Log.e("urls[0]", urls[0]);
			}
			NetworkManager networkTask = new NetworkManager(context);
			String result = null;
			try {
				result = networkTask.downloadText(urls[0]);
			} catch (MTException e) {
				if (AppConf.DEBUG) {
					Log.e(TAG, e.getMessage());
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// The dialog is dismissed before any other check, so it closes even when nothing else
			// happens.
			hideProgressDialog();

			// A null result, or a screen the user has already left, only dismisses the progress
			// dialog; the user gets no alert or toast.
			if (result != null && !isFinishing()) {
				if (AppConf.DEBUG) {
					Log.i(TAG, result);
				}

				actOnResponse(result);
			}
		}
	}

	private void actOnResponse(String response) {
		// Only the exact body "error" counts as failure; any other non-null text is treated as
		// success.
		if ("error".equals(response)) {
			showAlertDialog("Error!!", "Please try again later.");
		} else {
			Toast.makeText(getApplicationContext(),
					"You will receive an SMS shortly.", Toast.LENGTH_LONG)
					.show();
			finish();
		}
	}

	private boolean isValidPhone(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return android.util.Patterns.PHONE.matcher(target).matches();
		}
	}

	private void installNetworkSateListener() {
		// The receiver acts on the first broadcast it receives and then removes itself, so each
		// valid tap triggers at most one request.
		networkStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().getParcelable(
						ConnectivityManager.EXTRA_NETWORK_INFO);

				State state = networkInfo.getState();

				if (AppConf.DEBUG) {
					android.util.Log.d("InternalBroadcastReceiver",
							networkInfo.toString() + " " + state.toString());
				}

				// Unregistering before acting keeps later connectivity changes from sending the
				// request again.
				uninstallNetworkStateListener();

				if (state == State.CONNECTED) {
					onNetworkUp();
				} else {
					onNetworkDown();
				}

			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkStateReceiver, intentFilter);
	}

	private void uninstallNetworkStateListener() {
		// Guards against a call made before any receiver was installed.
		if (networkStateReceiver != null) {
			unregisterReceiver(networkStateReceiver);
		}
	}

	private void onNetworkUp() {
		if (AppConf.DEBUG) {
			Log.i(TAG, "NetworkUp");
		}

		showProgressDialog();
		// The number is the only query parameter handed to the URL builder.
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("mobile", sMobile);
		String url = UrlRepository.getInstance(this).getEncodedUrl(
				"URL_REQUEST_TOKEN", "", paramsMap, 2);
		DownloadTextTask dtt = new DownloadTextTask();
		dtt.execute(url);
	}

	private void onNetworkDown() {
		if (AppConf.DEBUG) {
			Log.i(TAG, "NetworkDown");
		}

		// Covers a dialog still showing from an earlier request.
		hideProgressDialog();

		showAlertDialog("Unable to connect!!",
				"Please check your internet connection.");
	}

	private void showAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialoglayout = inflater
				.inflate(R.layout.dialog_notifymsg, null);

		// The custom layout's OK button dismisses the dialog, because the builder sets no buttons
		// of its own.
		final AlertDialog alertdialog = builder.create();

		alertdialog.setView(dialoglayout);
		alertdialog.setTitle(title);
		alertdialog.setIcon(R.drawable.error);

		((TextView) dialoglayout.findViewById(R.id.textview_message))
				.setText(message);

		Button dialogButton = (Button) dialoglayout
				.findViewById(R.id.button_OK);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertdialog.dismiss();
			}
		});

		alertdialog.show();
	}

	private void showProgressDialog() {
		// Cancelling only hides the dialog; the running task still delivers its result to
		// onPostExecute.
		progressBar.setCancelable(true);
		progressBar.setMessage("Processing Request. Please wait...");
		progressBar.show();
	}

	private void hideProgressDialog() {
		progressBar.dismiss();
	}
}
