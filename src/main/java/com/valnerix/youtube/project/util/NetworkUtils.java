package com.valnerix.youtube.project.util;

import android.content.Context;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static Document requestIpApi(Context context) throws IOException {
        // IP geolocation service; its JSON answer carries "countryCode"
        String url = System.getProperty("ip.api.url", "http://ip-api.com/json");
        return Jsoup.connect(url).ignoreContentType(true).get();
    }
}
