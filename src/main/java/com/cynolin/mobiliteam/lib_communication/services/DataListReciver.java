/*
 * Runs one HTTP PUT through NetworkManager on an AsyncTask background thread, to the url given at
 * construction. onPostExecute then receives the response map's "responseMessage" entry on the main
 * thread and compares it with "200".
 */
package com.cynolin.mobiliteam.lib_communication.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.NetworkManager;

import java.util.Map;

import org.json.JSONObject;

public class DataListReciver extends AsyncTask<String, Void, String>{
    private JSONObject jsonObject;
    private final String STATUS_CODE_OK = "200";
    public final String TAG = this.getClass().getName();
    private String url;
    Context context;
    public DataListReciver(String url,Context context){
        this.url=url;
        this.context=context;
    }
    @Override
    protected String doInBackground(String... params) {
        Map<String, String> response = null;
        try {
            final NetworkManager netObj = new NetworkManager(context);
            // Only the url from the constructor is used; the strings passed to execute are never
            // read.
            response = netObj.httpPUT(jsonObject, url);

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG,
                        "Exception occured while Downloading Data List: "
                                + e.toString());
        }
        // Null when NetworkManager threw or returned no map, so onPostExecute's "200" check fails
        // in both cases.
        return response != null ? response.get("responseMessage") : null;
    }

    @Override
    protected void onPostExecute(String responseCode) {
        if (this.STATUS_CODE_OK.equals(responseCode)) {

        }
    }

}
