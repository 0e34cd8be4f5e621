/*
 * Returns the HTTP status code of a request to params[0], computed on a background thread.
 * Readiness from Helper is checked in onPreExecute; when offline, or on any IOException including
 * a malformed URL, the result is 0, while a server answering 404 yields 404.
 */
package com.valnerix.youtube.project.util;

import android.content.Context;
import android.os.AsyncTask;

import com.valnerix.youtube.project.helper.Helper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestTask extends AsyncTask<String, Integer, Integer> {

    private final Context context_;

    private boolean isNetworkReady = false;

    public RequestTask(Context context) {
        context_ = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isNetworkReady = Helper.getInstance(context_)
                .isNetworkReady();
    }

    @Override
    protected Integer doInBackground(String... params) {
        if (!isNetworkReady) {
            return 0;
        }

        int code = 0;
        try {
            URL url = new URL(params[0]);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // getResponseCode sends the request and reads only the status line; the body is never
            // read.
            code = urlConnection.getResponseCode();
            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return code;
    }

}
