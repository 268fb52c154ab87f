/*
 * Sends one HTTP PUT through NetworkManager on an AsyncTask background thread, using the
 * jsonObject field as the body and the url from the constructor. The response map's
 * "responseMessage" entry, or null, becomes the task result, which onPostExecute compares with
 * "200" on the main thread.
 */
package com.cynolin.mobiliteam.lib_communication.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.NetworkManager;

import java.util.Map;

import org.json.JSONObject;

public class ProfileReceiver extends AsyncTask<String, Void, String> {
    private JSONObject jsonObject;
    private final String STATUS_CODE_OK = "200";
    public final String TAG = this.getClass().getName();
    private String url;
    Context context;
    /**
     * Creates a new profileReceiver that sends a PUT request to the given url
     */
    public ProfileReceiver(Context context, String url) {
        this.url = url;
        this.context=context;
    }

    @Override
    protected String doInBackground(String... urls) {

        Map<String, String> response = null;
        try {
            NetworkManager net = new NetworkManager(context);
            // The strings passed to execute are not read; only the url stored by the constructor
            // is used.
            response = net.httpPUT(jsonObject, url);



        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG,
                        "Exception occured while uploading profile data : "
                                + e.toString());
        }
        // Null both when NetworkManager throws and when it returns no map, so the caller cannot
        // tell these two failures apart.
        return response != null ? response.get("responseMessage") : null;
    }

    @Override
    protected void onPostExecute(String responseCode) {
        if (this.STATUS_CODE_OK.equals(responseCode)) {
        }
    }
}
