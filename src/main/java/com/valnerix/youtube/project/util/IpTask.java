/*
 * Fetches the IP API response off the main thread and parses its text as a JSON object. Network
 * readiness is sampled in onPreExecute on the UI thread; doInBackground returns null when offline
 * or when fetching or parsing throws.
 */
package com.valnerix.youtube.project.util;

import android.content.Context;
import android.os.AsyncTask;

import com.valnerix.youtube.project.helper.Helper;

import org.json.JSONObject;

public class IpTask extends AsyncTask<String, Integer, JSONObject> {

    private final Context context;
    /**
     * Written in onPreExecute before doInBackground runs, and read only there.
     */
    private boolean isNetworkReady = false;

    public IpTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        isNetworkReady = Helper.getInstance(context).isNetworkReady();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        if (isNetworkReady) {
            try {
                String rawData = NetworkUtils.requestIpApi(context).body().ownText();
                return new JSONObject(rawData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

}
