package com.valnerix.youtube.project.newpipe_util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/**
 * Process-wide downloader. init must run before getInstance, which returns null until then.
 * Calling init again replaces the instance and drops its cookies.
 */
public final class DownloaderImpl extends Downloader {
    public static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:68.0) Gecko/20100101 Firefox/68.0";
    private static final String YOUTUBE_RESTRICTED_MODE_ENABLED = "youtube_restricted_mode_enabled";
    private static final String YOUTUBE_RESTRICTED_MODE_COOKIE_KEY = "youtube_restricted_mode_key";
    /**
     * Sent unchanged in the Cookie header while the restricted-mode preference is on.
     */
    private static final String YOUTUBE_RESTRICTED_MODE_COOKIE = "PREF=f2=8000000";

    private static DownloaderImpl instance;
    /**
     * HashMap iteration order is unspecified, so the order of cookies in the header can vary.
     */
    private final Map<String, String> cookies = new HashMap<>();
    private final OkHttpClient client;

    private DownloaderImpl(OkHttpClient.Builder builder) {
        // The read timeout is fixed at 30 s; every other setting comes from the caller's builder.
        client = builder.readTimeout(30, TimeUnit.SECONDS).build();
    }

    public static DownloaderImpl init(OkHttpClient.Builder builder) {
        instance = new DownloaderImpl(builder != null ? builder : new OkHttpClient.Builder());
        return instance;
    }

    public static DownloaderImpl getInstance() {
        return instance;
    }

    public void setCookie(String key, String cookie) {
        cookies.put(key, cookie);
    }

    /**
     * The preference is read only here, so this must run again after the preference changes.
     */
    public void updateYoutubeRestrictedModeCookies(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(YOUTUBE_RESTRICTED_MODE_ENABLED, false)) {
            cookies.put(YOUTUBE_RESTRICTED_MODE_COOKIE_KEY, YOUTUBE_RESTRICTED_MODE_COOKIE);
        } else {
            cookies.remove(YOUTUBE_RESTRICTED_MODE_COOKIE_KEY);
        }
    }

    private String getCookies() {
        StringBuilder result = new StringBuilder();
        for (String cookie : cookies.values()) {
            // Null or blank values are skipped and the rest are trimmed and joined, giving "a=1;
            // b=2". With nothing left, no Cookie header is sent.
            if (cookie == null || cookie.trim().isEmpty()) continue;
            if (result.length() > 0) result.append("; ");
            result.append(cookie.trim());
        }
        return result.toString();
    }

    @Override
    public Response execute(Request request) throws IOException, ReCaptchaException {
        String url = request.url();
        // Null data means a request without a body. No content type is set.
        RequestBody body = request.dataToSend() == null ? null : RequestBody.create(null, request.dataToSend());

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                .method(request.httpMethod(), body)
                .url(url)
                .addHeader("User-Agent", USER_AGENT);

        String cookieHeader = getCookies();
        if (!cookieHeader.isEmpty()) builder.addHeader("Cookie", cookieHeader);

        if (request.headers() != null) {
            for (Map.Entry<String, List<String>> header : request.headers().entrySet()) {
                // Request headers replace defaults of the same name, so a User-Agent given in the
                // request overrides USER_AGENT.
                builder.removeHeader(header.getKey());
                for (String value : header.getValue()) builder.addHeader(header.getKey(), value);
            }
        }

        // The body is read fully into a string before the response is closed.
        try (okhttp3.Response response = client.newCall(builder.build()).execute()) {
            // HTTP 429 becomes ReCaptchaException instead of a Response.
            if (response.code() == 429) {
                throw new ReCaptchaException("reCaptcha Challenge requested", url);
            }
            ResponseBody responseBody = response.body();
            return new Response(response.code(), response.message(), response.headers().toMultimap(),
                    responseBody == null ? null : responseBody.string(),
                    response.request().url().toString());
        }
    }
}
