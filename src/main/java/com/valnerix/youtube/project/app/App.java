/*
 * Application class that builds the Retrofit client for the update API at process start, then sets
 * the content country before it initializes the NewPipe extractor, the file downloader, RxJava
 * error handling and the resource locale. onCreate assigns the shared preferences before
 * setContentCountry reads them. When no country is stored, a background IpTask is started; if it
 * returns JSON, its countryCode and the device language are saved and continues() runs again. The
 * analytics tracker and the API client are reached through a synchronized lazy getter and a static
 * accessor.
 */
package com.valnerix.youtube.project.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.api.YouTubeApi;
import com.valnerix.youtube.project.cons.ApiCons;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.newpipe_util.DownloaderImpl;
import com.valnerix.youtube.project.newpipe_util.Localization;
import com.valnerix.youtube.project.util.IpTask;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.liulishuo.filedownloader.FileDownloader;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;

import retrofit2.Retrofit;

public class App extends MultiDexApplication {

    private static final String TAG = App.class.getSimpleName();

    private GoogleAnalytics sAnalytics;
    /**
     * Static, so the whole process shares one tracker; getDefaultTracker creates it lazily and
     * needs sAnalytics, which onCreate sets.
     */
    private static Tracker sTracker;

    private SharedPreferences pref;

    /**
     * Assigned once in onCreate; getYouTubeApi returns null if called before then.
     */
    private static YouTubeApi youTubeApi;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this); //should be in your Application class
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAnalytics = GoogleAnalytics.getInstance(this);

        // Retrofit resolves the relative path api/main.json against this base URL and sends
        // requests through the client from getClient.
        youTubeApi = new Retrofit.Builder()
                .baseUrl(ApiCons.BASE_YOUTUBE_API_URL)
                .client(getClient())
                .build()
                .create(YouTubeApi.class);

        // Must be assigned before setContentCountry, which reads it straight away.
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        setContentCountry();
        continues();
    }

    private void setContentCountry() {
        // "1" marks that no country is stored; any other stored value skips the lookup below.
        String contentCountryCode = pref.getString(Constant.pref_content_country_key, "1");

        if (!contentCountryCode.equals("1")) return;


        new IpTask(this) {
            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                // A null result returns here, so nothing is saved and continues() does not run a
                // second time.
                if (jsonObject == null) return;

                try {
                    String languageCode = Locale.getDefault().getLanguage();
                    // getString throws if countryCode is missing; the catch then skips the whole
                    // edit, so neither key is written, but continues() still runs.
                    String code = jsonObject.getString("countryCode");
                    pref.edit()
                            .putString(Constant.pref_content_language_key, languageCode)
                            .putString(Constant.pref_content_country_key, code)
                            .apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reruns setup after the new language and country preferences are applied.
                continues();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.ip_api));
    }

    private void continues() {
        NewPipe.init(getDownloader(),
                Localization.getPreferredLocalization(this),
                Localization.getPreferredContentCountry(this));
        Localization.init();

        FileDownloader.setup(this);

        // An empty handler discards errors RxJava cannot deliver, which would otherwise go to the
        // thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(throwable -> {});

        setResourceLocaleDef();
    }

    protected Downloader getDownloader() {
        DownloaderImpl downloader = DownloaderImpl.init(null);
        setCookiesToDownloader(downloader);
        return downloader;
    }

    protected void setCookiesToDownloader(DownloaderImpl downloader) {
        // Passes the stored pref_cookies value, or an empty string when none is stored, under the
        // name recaptcha_cookies.
        downloader.setCookie("recaptcha_cookies", PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString(Constant.pref_cookies, ""));

        downloader.updateYoutubeRestrictedModeCookies(getApplicationContext());
    }

    /**
     * synchronized stops two threads from each creating a tracker on the first call.
     */
    public synchronized Tracker getDefaultTracker() {
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);
        }

        return sTracker;
    }

    /**
     * Sets the resources to language en and country GB from Constant, whatever the device locale.
     */
    private void setResourceLocaleDef() {
        Locale defLocale = new Locale(Constant.default_language_value, Constant.default_country_value);

        Configuration config = getResources().getConfiguration();
        config.locale = defLocale;
        getResources().updateConfiguration(config, null);
    }

    /**
     * Connects and reads each time out after 5 seconds, so a slow update server makes the call
     * fail rather than wait.
     */
    private OkHttpClient getClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    public static YouTubeApi getYouTubeApi() {
        return youTubeApi;

    }
}
