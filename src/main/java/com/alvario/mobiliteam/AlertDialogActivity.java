/*
 * Shows an HTTP error passed in the launching intent and lets the user dismiss it or send it as an
 * error report. onCreate copies the extras "url", "statuscode", "message" and "body" into fields,
 * shows the first three, and wires the two buttons. The report button starts SendReport on a
 * background thread and closes the activity at once, without waiting for the upload. SendReport
 * builds a JSON object from those fields plus the platform name and app version, then POSTs it
 * with a device-metrics header. Responses and failures are only logged, and only when
 * AppConf.DEBUG is set.
 */
package com.alvario.mobiliteam;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.urls.HeaderInfo;
import com.cynolin.mobiliteam.core.urls.UrlHeaderCreator;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.NetworkManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertDialogActivity extends Activity {

	TextView txtMsg;
	Button btnCancel, btnReport;
	/**
	 * The empty defaults are overwritten in onCreate; Bundle.getString returns null for a missing
	 * key, so these can become null before SendReport runs.
	 */
	protected String url="", statuscode="", msg="", body="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_dialog);

		Bundle extras = getIntent().getExtras();
		url = extras.getString("url");
		statuscode = extras.getString("statuscode");
		msg = extras.getString("message");
		body = extras.getString("body");

		txtMsg = (TextView) findViewById(R.id.alertdialog_msg);
		btnCancel = (Button) findViewById(R.id.alertdialog_btncancel);
		btnReport = (Button) findViewById(R.id.alertdialog_btnreport);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		btnReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "" argument is ignored by doInBackground; finish() runs right after, while
				// the task keeps working on its own thread.
				new SendReport().execute("");
				finish();
			}
		});

		StringBuffer sb = new StringBuffer();
		// With statuscode "404" the text reads "Status: 404", then a new line, a space and the
		// URL, then a new line and the message.
		sb.append("Status: ").append(statuscode).append("\n ").append(url).append("\n").append(msg);
		txtMsg.setText(sb.toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.alert_dialog, menu);
		return true;
	}

	private class SendReport extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			NetworkManager manager = new NetworkManager(AlertDialogActivity.this);
			JSONObject json = new JSONObject();

			try {
				// Runs on the background thread and rewrites the activity's fields, replacing null
				// with "" for url, statuscode and msg; body is put as read.
				url = (url!=null)?url:"";
				statuscode = (statuscode!=null)?statuscode:"";
				msg = (msg!=null)?msg:"";

				json.put("url",url);
				json.put("statuscode", statuscode);
				json.put("response", msg);
				json.put("kind", "Android");
				json.put("AppVersion",getCurrentVersionName(AlertDialogActivity.this));
				json.put("body",body);
				// post catches its own exceptions, so a failed upload ends here quietly.
				post("https://reports.example/api/v1/apierror?", json.toString());
			} catch (JSONException e) {
				if (AppConf.DEBUG) 
					Log.e("AlertDialogActivity", "SendReport" + e.toString());
			}
			// No onPostExecute is defined, so the result is never used.
			return null;
		}

		/**
		 * Reads this app's own package info with no extra flags and returns its versionName,
		 * logging it under "UPGRADE" in debug builds.
		 */
		public String getCurrentVersionName(Context context){
			PackageInfo pInfo = null;
			try {
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				if (AppConf.DEBUG)
					e.printStackTrace();
			}
			String version = pInfo.versionName;
			if (AppConf.DEBUG)
				Log.i("UPGRADE",version);
			return  version;
		}

		/**
		 * Sends the JSON as the request entity with JSON Accept and Content-type headers and a
		 * device_metrics header built by UrlHeaderCreator in MODE_ALL. The response lines are
		 * joined without separators and, like the status code, used only for debug logging. Any
		 * exception is caught and logged without its detail.
		 */
		private void post(String url, String json) {
			try {
				HeaderInfo headerobj = new UrlHeaderCreator(AlertDialogActivity.this).getHeaderstatic(UrlHeaderCreator.MODE_ALL);
				HttpPost httpPost = new HttpPost(url);
				StringEntity se = new StringEntity(json);
				httpPost.setEntity(se);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				httpPost.setHeader("device_metrics", headerobj.getHeader());
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent()), "UTF-8"));
				String responseMessage = "";
				String data = null;
				while ((data = br.readLine()) != null) {
					responseMessage += data;
				}
				if (AppConf.DEBUG)
					Log.d("AlertDialogActivity", "responseMessage in httpPOST : " + responseMessage);
				String statusCode = String.valueOf(response.getStatusLine().getStatusCode());
				if (AppConf.DEBUG)
					Log.e("statusCode", "Response Code" + statusCode);
			} catch (Exception e) {
				if (AppConf.DEBUG)
					Log.e("AlertDialogActivity", "SendReport/post");
			}
		}
	}
}
