package com.cynolin.mobiliteam.lib_communication.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.NetworkManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads JSON data to the given url with a PUT request in the background.
 */
public class ProfileSender extends AsyncTask<String, Void, String> {
    /**
     * The JSON object to upload
     */
    private JSONObject jsonObject;

    /**
     * Response code of a successful request
     */
    private final String STATUS_CODE_OK = "200";
    /**
     * Used for debugging
     */
    public final String TAG = this.getClass().getName();
    private Context context;
    /**
     * The url to upload to
     */
    private String url;

    /**
     * Creates a new profileSender that sends a PUT request without JSON data to the given url
     */
    public ProfileSender(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    /**
     * Creates a new profileSender that will upload the given JSON data to the given url
     */
    public ProfileSender(JSONObject jsonObject, String url, Context context) {
        this.jsonObject = jsonObject;
        this.url = url;
        this.context = context;

    }

    /**
     * Any exception, including one from the NetworkManager constructor, is logged only in debug
     * builds and becomes a null result.
     */
    @Override
    protected String doInBackground(String... urls) {
        Map<String, String> response = null;
        try {
            NetworkManager net = new NetworkManager(context);
            // With the url-only constructor the body passed is null.
            response = net.httpPUT(getJsonObject(), url);

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG,
                        "Exception occured while uploading profile data : "
                                + e.toString());
        }
        // The responseMessage value is returned as text and compared with the string "200", not as
        // a number.
        return response != null ? response.get("responseMessage") : null;
    }

    @Override
    protected void onPostExecute(String responseCode) {
        if (STATUS_CODE_OK.equals(responseCode)) {
        }
    }

    /**
     * Gets the current JSON object
     *
     * @return The current JSON object
     */
    private JSONObject getJsonObject() {
        return (jsonObject != null) ? jsonObject : null;
    }
}
