package com.valnerix.youtube.project.util;

import android.content.Context;

import com.valnerix.youtube.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static Document requestIpApi(Context context) throws IOException {
        // IP geolocation service; its JSON answer carries "countryCode"
        String url = System.getProperty("ip.api.url", context.getString(R.string.ip_api));
        // Jsoup rejects non-HTML responses by default; ignoreContentType lets the JSON body
        // through.
        return Jsoup.connect(url).ignoreContentType(true).get();
    }
}
