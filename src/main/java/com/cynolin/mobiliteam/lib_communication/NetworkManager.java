/*
 * Sends GET, PUT and POST requests with Apache HttpClient, adding to each a device_metrics header
 * that UrlHeaderCreator builds from the stored Context in MODE_ALL. downloadText reads through
 * OpenHttpGETConnection, which hands back the body stream only on status 200; for any other status
 * it reads the error body and passes it to showErrorDialog, which sends a REPORT_PROBLEM
 * broadcast. downloadTextNew does the same GET through BasicResponseHandler instead. The PUT and
 * POST methods differ mainly in what they return: the status code, the body, or a map holding
 * both. Errors become CommException only in the two download methods; elsewhere they are caught
 * and logged when AppConf.DEBUG is set, and the caller sees null, empty strings or an empty map.
 */
package com.cynolin.mobiliteam.lib_communication;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cynolin.mobiliteam.core.urls.HeaderInfo;
import com.cynolin.mobiliteam.core.urls.UrlHeaderCreator;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.exception.CommException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class NetworkManager {

	/**
	 * Milliseconds, so 10 * 1000 = 10000 is ten seconds. httpPUT applies it as both the connect
	 * and the socket timeout; the other methods build their client without these params.
	 */
	private int CONNECT_TIMEOUT = 10 * 1000;
	/**
	 * Feeds UrlHeaderCreator on every request, and showErrorDialog calls sendBroadcast on it.
	 */
	private Context mContext;
	private final String TAG = getClass().getName();

	public NetworkManager(Context context) {
		mContext = context;
	}

	/**
	 * Tag for logging the header value in OpenHttpGETConnection.
	 */
	private final String TAG2 = "current";

	/**
	 * On HTTP 200, returns the open entity stream, which the caller must read and close. For any
	 * other status, reads the whole error body, broadcasts it and returns null. Any exception is
	 * caught and also yields null, with no broadcast if it happens before showErrorDialog runs.
	 */
	private InputStream OpenHttpGETConnection(String urlString) {
		if (AppConf.DEBUG) {
			Log.i("NETCALL", "OpenHttpGetConnection");
		}
		InputStream inputStream = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();

			UrlHeaderCreator urlHeaderCreator = new UrlHeaderCreator(mContext);
			HeaderInfo headerInfo = urlHeaderCreator.getHeaderstatic(UrlHeaderCreator.MODE_ALL);

			// A malformed URL string throws URISyntaxException here; the catch below turns that
			// into a null return.
			URI uri = new URI(urlString);

			HttpGet httpget = new HttpGet(uri);

			httpget.addHeader("device_metrics",headerInfo.getHeader());

			if (AppConf.DEBUG) {
				Log.d(TAG2, "" + headerInfo.getHeader());
			}
			HttpResponse response = httpclient.execute(httpget);

			StatusLine statusLine = response.getStatusLine();

			int statusCode = statusLine.getStatusCode();

			if (AppConf.DEBUG) {
				Log.i("statusCode", "" + statusCode);
			}
			// 200 represents HTTP OK
			if (statusCode == HttpStatus.SC_OK) {

				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();
			} else {
				// Download failed
				String strErrorCode = "";
				// The error body is read only so it can be forwarded in the broadcast.
				BufferedReader br = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent(), "UTF-8"));
				String lineBody = "";

				while (lineBody != null) {
					lineBody = br.readLine();
					strErrorCode += lineBody;
				}
				// For a 404 with reason phrase "Not Found", the broadcast carries statuscode
				// "404", message "Not Found", and the read error text as body.
				showErrorDialog(urlString, "" + statusCode, statusLine.getReasonPhrase(), strErrorCode);

				if (AppConf.DEBUG) {
					Log.d(TAG, "Failed to download file - Status Code: "
							+ statusCode + " Message: " + strErrorCode);
				}
			}
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
		return inputStream;
	}

	/**
	 * Drains the stream from OpenHttpGETConnection into a String. InputStreamReader is given no
	 * charset, so it decodes with the platform default. Returns "" when no stream came back, and
	 * throws CommException for failures raised while reading here.
	 */
	public String downloadText(String url) throws CommException {
		if (AppConf.DEBUG) {
			Log.i("NETCALL", "downloadText");
		}
		// Chars per read call, so each pass adds at most 4096 chars to str.
		int BUFFER_SIZE = 4096;

		InputStream in = null;
		try {
			if (AppConf.DEBUG) {
				Log.i(TAG, "Download Link : " + url);
			}

			long startTime = System.currentTimeMillis();

			in = OpenHttpGETConnection(url);

			if (in != null) {
				String str = "";

				long startTimeParsing = System.currentTimeMillis();

				// InputStreamReader is a bridge from byte streams to character
				// streams:
				// try to read
				InputStreamReader isr = new InputStreamReader(in);
				int numRead = 0;
				char[] inputBuffer = new char[BUFFER_SIZE];
				while ((numRead = isr.read(inputBuffer)) > 0) {
					// copyValueOf copies only the first numRead chars, so leftover chars from an
					// earlier, longer read never reach str.
					String readString = String.copyValueOf(inputBuffer, 0,
							numRead);
					str += readString;
					inputBuffer = new char[BUFFER_SIZE];
				}
				in.close();

				long endTimeParsing = System.currentTimeMillis();

				long parsingTime = endTimeParsing - startTimeParsing;

				if (AppConf.DEBUG) {
					Log.i("ParsingTimeLog", parsingTime + "ms for - " + url);
				}
				long endTime = System.currentTimeMillis();
				long finalTime = endTime - startTime;
				if (AppConf.DEBUG) {
					Log.i(TAG, "Response Received from URL : " + url
							+ " Response : " + str);
				}
				return str;
			}
		} catch (RuntimeException e) {
			if (AppConf.DEBUG) {
				Log.e(TAG, "Error occured runtime : " + e.getMessage());
			}
			throw new CommException(
					"(Runtime) Error occured while downloading from URL : "
							+ url + e.getMessage(), e);
		} catch (Throwable e) {
			if (AppConf.DEBUG) {
				Log.e(TAG, "Error occured throwable : " + e.getMessage());
			}
			throw new CommException(
					"(Throwable) Error occured while downloading from URL : "
							+ url + e.getMessage(), e);
		}
		// Reached only when OpenHttpGETConnection returned null, whether from a non-200 status or
		// a swallowed exception.
		return "";
	}

	/**
	 * BasicResponseHandler returns the body as a String when the status is below 300 and throws
	 * HttpResponseException at 300 or above; that is wrapped in CommException here. Unlike
	 * downloadText, this sends no REPORT_PROBLEM broadcast.
	 */
	public String downloadTextNew(String url) throws CommException {

		try {

			HttpClient httpClient = new DefaultHttpClient();

			String responseMessage = "";
			UrlHeaderCreator urlHeaderCreator = new UrlHeaderCreator(mContext);
			HeaderInfo headerInfo = urlHeaderCreator.getHeaderstatic(UrlHeaderCreator.MODE_ALL);

			// HttpGet(String) throws IllegalArgumentException on an unparsable URL, which the
			// Throwable catch wraps.
			HttpGet httpget = new HttpGet(url);

			httpget.addHeader("device_metrics",headerInfo.getHeader());

			ResponseHandler<String> responsehandler = new BasicResponseHandler();
			responseMessage =  httpClient.execute(httpget, responsehandler);

			return responseMessage;
		} catch (Throwable e) {
			throw new CommException(
					"(Throwable) Error occured while downloading from URL : "
							+ url + e.getMessage(), e);
		}
	}

	/**
	 * Always returns a map with the keys responseCode and responseMessage. On an exception they
	 * keep whatever had been set, so a failed execute gives "" for both, and a failed body read
	 * gives the code plus any part of the body already read.
	 */
	public Map<String, String> httpPUT(JSONObject json, String urlPutForm) {
		if (AppConf.DEBUG) {
			Log.i("NETCALL", "httpPUT");
		}
		String responseMessage = "";
		String responseCode = "";

		HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters,
				CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, CONNECT_TIMEOUT);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		HttpPut httpPut = new HttpPut(urlPutForm);

		if (AppConf.DEBUG) {
			Log.d("ACKProblem", "responseCode in httpPUT : " + responseCode);
		}
		try {

            UrlHeaderCreator urlHeaderCreator = new UrlHeaderCreator(mContext);
            HeaderInfo headerInfo = urlHeaderCreator.getHeaderstatic(UrlHeaderCreator.MODE_ALL);

			// The JSON text is encoded as UTF-8. The matching Content-Type header is added
			// separately below.
			httpPut.setEntity(new StringEntity(json.toString(), "UTF-8"));

			httpPut.addHeader("Content-Type", "application/json");

			httpPut.addHeader("Accept", "application/json");

			httpPut.addHeader("device_metrics",headerInfo.getHeader());

			HttpResponse response = httpClient.execute(httpPut);

			// The numeric status becomes its decimal string, for example 200 becomes "200".
			responseCode = String.valueOf(response.getStatusLine()
					.getStatusCode());

			if (AppConf.DEBUG) {
				Log.i("SEEOFF", "" + json.toString());
			}

			if (AppConf.DEBUG) {
				Log.d("ACKProblem", "responseCode in httpPUT : " + responseCode);
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));

			String line;

			// readLine drops line terminators, so a multi-line body is joined without newlines.
			while ((line = br.readLine()) != null) {
				responseMessage += line;
			}

			if (AppConf.DEBUG) {
				Log.d("ACKProblem", "responseMessage in httpPUT : "
						+ responseMessage);
			}

		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG, "Exception in httpPUT : " + e.toString());
			}
		}

		Map<String, String> returnObject = new HashMap<String, String>();

		returnObject.put("responseCode", responseCode);
		returnObject.put("responseMessage", responseMessage);

		return returnObject;
	}

	/**
	 * Returns only the status code as a string, and null on any exception. This overload's
	 * Content-type names the charset; the other two POST methods do not.
	 */
	public String httpPost(String url, String requestString) {
		if (AppConf.DEBUG) {
			Log.i("NETCALL", "httpPost");
		}
		try {
			if (AppConf.DEBUG) {
				Log.d("ACKProblem", "responseCode in httpPost : uri = " + url);
			}

            UrlHeaderCreator urlHeaderCreator = new UrlHeaderCreator(mContext);
            HeaderInfo headerInfo = urlHeaderCreator.getHeaderstatic(UrlHeaderCreator.MODE_ALL);

			HttpPost httpPost = new HttpPost(url);

			httpPost.setEntity(new StringEntity(requestString, "UTF-8"));

			httpPost.setHeader("Accept", "application/json");

			httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
			httpPost.setHeader("device_metrics",headerInfo.getHeader());

			// A new client is built for each call, with no timeout params set.
			HttpResponse response = new DefaultHttpClient().execute(httpPost);

			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));

			String lineBody = "";

			String responseMessage = "";

			// The body is read only for the debug log, but an exception while reading it still
			// makes the method return null.
			while (lineBody != null) {
				lineBody = br.readLine();
				responseMessage += lineBody;
			}

			if (AppConf.DEBUG) {
				Log.i("SEEOFF", "" + requestString);
			}

			if (AppConf.DEBUG) {
				Log.d("ACKProblem", "responseMessage in httpPOST : "
						+ responseMessage);
			}

			String responseCode = String.valueOf(response.getStatusLine()
					.getStatusCode());

			if (AppConf.DEBUG) {
				Log.i("statusCode", responseCode);
			}

			return responseCode;
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG, "Exception in httppost : " + e.toString());
			}
		}
		return null;
	}

	/**
	 * Sends the same kind of JSON POST as the two-argument overload but returns the joined
	 * response body for any status code, or null on any exception.
	 */
	public String httpPost(String url, String requestString, boolean returnID) {
		if (AppConf.DEBUG) {
			Log.i("NETCALL", "httpPost");
		}
		try {

			if (AppConf.DEBUG) {
				Log.d("ACKProblem", "responseCode in httpPost : uri = " + url);
			}

            UrlHeaderCreator urlHeaderCreator = new UrlHeaderCreator(mContext);
            HeaderInfo headerInfo = urlHeaderCreator.getHeaderstatic(UrlHeaderCreator.MODE_ALL);

			HttpPost httpPost = new HttpPost(url);

			httpPost.setEntity(new StringEntity(requestString, "UTF-8"));

			httpPost.setHeader("Accept", "application/json");

			httpPost.setHeader("Content-type", "application/json");
			httpPost.setHeader("device_metrics",headerInfo.getHeader());

			HttpResponse response = new DefaultHttpClient().execute(httpPost);

			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));

			String lineBody;

			String responseMessage = "";

			while ((lineBody = br.readLine()) != null) {
				responseMessage += lineBody;
			}

			if (AppConf.DEBUG) {
				Log.d("ACKProblem", "responseMessage in httpPOST : "
						+ responseMessage);
			}

			String responseCode = String.valueOf(response.getStatusLine()
					.getStatusCode());

			if (AppConf.DEBUG) {
				Log.i("statusCode", responseCode);
			}

			return responseMessage;
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG, "Exception in httppost : " + e.toString());
			}
		}
		return null;
	}

	/**
	 * The response body must parse as a JSON object. If it has an "ID" key, responseMessage
	 * becomes that value, so {"ID":"abc"} gives "abc"; otherwise the whole body is kept.
	 */
	public Map<String, String> httpPostAndGetResponse(String url,
			String requestString) {
		Map<String, String> returnObject = new HashMap<String, String>();
		if (AppConf.DEBUG) {
			Log.i("NETCALL", "httpPost");
		}
		try {

			if (AppConf.DEBUG) {
				Log.d("ACKProblem", "responseCode in httpPost : uri = " + url);
			}

            UrlHeaderCreator urlHeaderCreator = new UrlHeaderCreator(mContext);
            HeaderInfo headerInfo = urlHeaderCreator.getHeaderstatic(UrlHeaderCreator.MODE_ALL);

			HttpPost httpPost = new HttpPost(url);

			httpPost.setEntity(new StringEntity(requestString, "UTF-8"));

			httpPost.setHeader("Accept", "application/json");

			httpPost.setHeader("Content-type", "application/json");
			httpPost.setHeader("device_metrics",headerInfo.getHeader());

			HttpResponse response = new DefaultHttpClient().execute(httpPost);

			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));

			String lineBody;

			String responseMessage = "";

			while ((lineBody = br.readLine()) != null) {
				responseMessage += lineBody;
			}

			if (AppConf.DEBUG) {
				Log.d("ACKProblem", "responseMessage in httpPOST : "
						+ responseMessage);
			}

			// A body that is not a JSON object, such as an empty one, throws JSONException here;
			// the catch then returns the map with no entries.
			JSONObject resMsgJson = new JSONObject(responseMessage);

			if (resMsgJson.has("ID")) {
				responseMessage = resMsgJson.getString("ID");
			}

			String responseCode = String.valueOf(response.getStatusLine()
					.getStatusCode());

			if (AppConf.DEBUG) {
				Log.i("statusCode", responseCode);
			}

			// Both entries are added only after every earlier step succeeded, so callers get
			// either both keys or neither.
			returnObject.put("responseCode", responseCode);
			returnObject.put("responseMessage", responseMessage);
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG, "Exception in httppost : " + e.toString());
			}
		}
		return returnObject;
	}

	/**
	 * Shows nothing itself: it sends a broadcast with action REPORT_PROBLEM, leaving the display
	 * to whatever receiver handles that action. Note the extras mapping: error_type goes out as
	 * "message" and the message argument goes out as "body".
	 */
	public void showErrorDialog(String url,String error_code,String error_type,String message) {
		try {

			Intent intent = new Intent();
			intent.setAction("REPORT_PROBLEM");
			intent.putExtra("url", url);
			intent.putExtra("statuscode", error_code);
			intent.putExtra("message", error_type);
			intent.putExtra("body", message);
			// Exceptions here, for example a null context, are caught and logged only in debug
			// builds, so a failed report never reaches the caller.
			mContext.sendBroadcast(intent);

		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e("NetworkManager", "showErrorDialog: error :"
						+ e.toString());
			}
		}
	}

}
