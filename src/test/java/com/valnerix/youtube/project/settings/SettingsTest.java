package com.valnerix.youtube.project.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.liulishuo.filedownloader.FileDownloadServiceProxy;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadProperties;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.activity.MainActivity;
import com.valnerix.youtube.project.activity.ReceiveActivity;
import com.valnerix.youtube.project.app.App;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.fragment.SettingsFragment;
import com.valnerix.youtube.project.model.Country;
import com.valnerix.youtube.project.service.DownloadService;
import com.valnerix.youtube.project.util.CountryUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.schabi.newpipe.extractor.NewPipe;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    private static SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out so that the row at the position is bound. */
    private static View bound(RecyclerView list, int pos) {
        // Scroll, then an exact 1080x2400 measure and layout, so the row at pos is bound. Without
        // the layout pass no view holder exists.
        list.scrollToPosition(pos);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
        // Null when the position has no bound row, for example -1 for an unknown key.
        return holder == null ? null : holder.itemView;
    }

    /** First start (country from the IP service), then User tab -> Settings. */
    static SettingsFragment openSettings() {
        // Waits for the first-start country ("US") so that this work does not overlap the test's
        // own steps.
        assertTrue(AppRun.waitFor(() -> "US".equals(pref().getString(Constant.pref_content_country_key, null))));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.action_user);
        idle();
        activity.findViewById(R.id.sec_settings).performClick();
        idle();
        return (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.class.getSimpleName());
    }

    static View row(SettingsFragment fragment, String key) {
        RecyclerView list = fragment.getListView();
        return bound(list, ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key));
    }

    @Test
    public void settingsScreenShowsThePrefsAndBackReturns() {
        SettingsFragment fragment = openSettings();
        MainActivity activity = (MainActivity) fragment.getActivity();
        String text = AppRun.screenText(fragment.getListView());
        assertTrue(text, text.contains("Current: United States"));
        assertTrue(text, text.contains(Constant.def_location_videos));
        assertTrue(text, text.contains(Constant.def_location_audios));
        activity.findViewById(R.id.toolbar_settings).findViewById(R.id.btn_back).performClick();
        idle();
        assertFalse(fragment.isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_user).getVisibility());
    }

    private static Dialog openCountryDialog(SettingsFragment fragment) {
        row(fragment, "content_location").performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static View countryRow(Dialog dialog, String iso) {
        RecyclerView list = dialog.findViewById(R.id.rv_countries);
        List<Country> countries = CountryUtils.getAllCountries(list.getContext());
        int pos = 0;
        while (!countries.get(pos).getIso().equals(iso)) pos++;
        return bound(list, pos);
    }

    @Test
    public void contentCountryOkStoresAndReinitsCancelKeeps() {
        SettingsFragment fragment = openSettings();

        Dialog dialog = openCountryDialog(fragment);
        assertEquals(CountryUtils.getAllCountries(fragment.getActivity()).size(),
                ((RecyclerView) dialog.findViewById(R.id.rv_countries)).getAdapter().getItemCount());
        assertTrue(((RadioButton) countryRow(dialog, "us").findViewById(R.id.rb)).isChecked());
        dialog.findViewById(R.id.btn_ok).performClick(); // OK on the current one: no change
        assertEquals("US", pref().getString(Constant.pref_content_country_key, null));

        dialog = openCountryDialog(fragment);
        View germany = countryRow(dialog, "de");
        assertEquals("Germany", ((TextView) germany.findViewById(R.id.country_name)).getText().toString());
        germany.performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertEquals("DE", pref().getString(Constant.pref_content_country_key, null));
        assertEquals("DE", NewPipe.getPreferredContentCountry().getCountryCode());
        assertEquals("Current: Germany", fragment.findPreference("content_location").getSummary().toString());
        assertEquals("Successful", ShadowToast.getTextOfLatestToast());

        dialog = openCountryDialog(fragment);
        assertTrue(((RadioButton) countryRow(dialog, "de").findViewById(R.id.rb)).isChecked());
        countryRow(dialog, "fr").performClick();
        dialog.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("DE", pref().getString(Constant.pref_content_country_key, null));
        assertEquals("Current: Germany", fragment.findPreference("content_location").getSummary().toString());
    }

    private static String chooseFolder(SettingsFragment fragment, String key, String name) {
        row(fragment, key).performClick();
        idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView folders = (ListView) shadowOf(chooser).getView();
        // -1 when the folder name is not in the list.
        @SuppressWarnings("unchecked") int pos = ((ArrayAdapter<String>) folders.getAdapter()).getPosition(name);
        folders.performItemClick(null, pos, pos);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The path the chosen folder is expected to be stored as.
        return new File(Environment.getExternalStorageDirectory(), name).getAbsolutePath();
    }

    @Test
    public void chosenFoldersAreStoredShownAndOfferedByTheDownloadDialog() {
        new File(Environment.getExternalStorageDirectory(), "MyVideos").mkdirs();
        new File(Environment.getExternalStorageDirectory(), "MyMusic").mkdirs();
        SettingsFragment fragment = openSettings();

        String videos = chooseFolder(fragment, "video_download_path", "MyVideos");
        String audios = chooseFolder(fragment, "audio_download_path", "MyMusic");
        assertEquals(videos, pref().getString(Constant.pref_location_download_videos, null));
        assertEquals(audios, pref().getString(Constant.pref_location_download_audios, null));
        assertEquals(videos, fragment.findPreference("video_download_path").getSummary().toString());
        assertEquals(audios, fragment.findPreference("audio_download_path").getSummary().toString());

        assertEquals(videos, downloadPathOffered(R.id.rv_videos));
        assertEquals(audios, downloadPathOffered(R.id.rv_audios));
    }

    /** Shared link -> download dialog; taps the first stream of the list; the folder it offers. */
    private static String downloadPathOffered(int listId) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=mhJazzNight");
        ReceiveActivity activity = Robolectric.buildActivity(ReceiveActivity.class, send).setup().get();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        View root = dialog.getView();
        RecyclerView list = root.findViewById(listId);
        String calculating = activity.getString(R.string.txt_calculate);
        assertTrue(AppRun.waitFor(() -> {
            // The adapter is set only once the streams are loaded. Until then there is nothing to
            // bind.
            View first = list.getAdapter() == null ? null : bound(list, 0);
            // Ready once the size no longer shows the "calculating" text.
            return first != null && !calculating.equals(((TextView) first.findViewById(R.id.volume)).getText().toString());
        }));
        bound(list, 0).findViewById(R.id.root).performClick();
        return ((TextView) root.findViewById(R.id.txt_download_path)).getText().toString();
    }

    /** The thread pool of FileDownloader's service, connected as Android connects it (if not yet). */
    private static Object fileDownloaderPool() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Decides which service class is connected and which field holds the download handler.
        boolean shared = FileDownloadProperties.getImpl().processNonSeparate;
        if (!FileDownloader.getImpl().isServiceConnected()) {
            Class<? extends FileDownloadService> type = shared
                    ? FileDownloadService.SharedMainProcessService.class : FileDownloadService.SeparateProcessService.class;
            ServiceController<? extends FileDownloadService> service =
                    Robolectric.buildService(type, new Intent(app, type)).create();
            // Without this binder, bindService would not reach the service built here.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    service.get().onBind(new Intent(app, type)));
            FileDownloader.getImpl().bindService();
            service.startCommand(0, 1);
            assertTrue(AppRun.waitFor(() -> FileDownloader.getImpl().isServiceConnected()));
        }
        // Shared process: proxy.handler.handler. Separate process: proxy.handler.service.
        Object handler = field(field(FileDownloadServiceProxy.getImpl(), "handler"), shared ? "handler" : "service");
        return field(field(handler, "downloadManager"), "mThreadPool");
    }

    private static Object field(Object object, String name) throws Exception {
        Class<?> c = object.getClass();
        while (!List.of(c.getDeclaredFields()).stream().anyMatch(f -> f.getName().equals(name))) c = c.getSuperclass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    private static int windowsAddedByCopying(String id) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int before = windows.getViews().size();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "https://www.youtube.com/watch?v=" + id));
        // Two seconds of main-thread time for the clipboard listener to add its bubble window.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return windows.getViews().size() - before;
    }

    @Test
    public void threadCountGoesToFileDownloaderCheckboxesAreStoredAndRead() throws Exception {
        Object pool = fileDownloaderPool();
        SettingsFragment fragment = openSettings();

        SeekBar seekBar = row(fragment, "download_thread_count").findViewById(androidx.preference.R.id.seekbar);
        // One key step to the right. The new count must reach both the preference and the running
        // pool.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(6, pref().getInt(Constant.pref_download_thread_count, 0));
        assertEquals(6, field(pool, "mMaxThreadCount"));

        // DownloadService shows its bubble for a copied link only while the box is checked
        ShadowSettings.setCanDrawOverlays(true);
        // Started once with the clipboard action. Only the checkbox changes between the two
        // copies.
        Robolectric.buildService(DownloadService.class,
                new Intent().setAction("download_service_action_start_clipboard")).create().startCommand(0, 1);
        // The box starts checked, so the first click unchecks it.
        row(fragment, "clipboard_status").performClick();
        assertFalse(pref().getBoolean(Constant.pref_clipboard_is_enable, true));
        assertEquals(0, windowsAddedByCopying("mhJazzNight"));
        row(fragment, "clipboard_status").performClick();
        assertTrue(pref().getBoolean(Constant.pref_clipboard_is_enable, false));
        assertEquals(1, windowsAddedByCopying("mhPianoCalm"));
    }

    @Test
    public void firstStartTakesTheCountryFromTheIpServiceAndGoesOnWithoutNetwork() {
        App app = (App) RuntimeEnvironment.getApplication();
        // App.onCreate found no country: the IP service's answer for 127.0.0.1
        assertTrue(AppRun.waitFor(() -> "US".equals(pref().getString(Constant.pref_content_country_key, null))));
        assertEquals(Locale.getDefault().getLanguage(), pref().getString(Constant.pref_content_language_key, null));
        assertEquals("US", NewPipe.getPreferredContentCountry().getCountryCode());

        // another first start, without network
        pref().edit().clear().commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // AsyncTasks run at once on the calling thread, so onCreate's work is done before the
        // checks. The executor is reset afterwards so later tests get the default again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.onCreate();
        idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertFalse(pref().contains(Constant.pref_content_country_key));
        assertFalse(pref().contains(Constant.pref_content_language_key));
        // With no stored country, the extractor's content country is GB.
        assertEquals("GB", NewPipe.getPreferredContentCountry().getCountryCode());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Genres are still listed without a network.
        assertTrue(((RecyclerView) activity.findViewById(R.id.rv_jenres)).getAdapter().getItemCount() > 0);
    }

    @Test
    public void countryListHoldsEveryIsoCountryInLowerCaseByNameAndNamesAreFoundByCode() {
        Context context = RuntimeEnvironment.getApplication();
        List<Country> countries = CountryUtils.getAllCountries(context);
        // One entry per ISO country code.
        assertEquals(Locale.getISOCountries().length, countries.size());
        for (int i = 0; i < countries.size(); i++) {
            Country country = countries.get(i);
            assertEquals(country.getIso().toLowerCase(Locale.ROOT), country.getIso());
            assertEquals(country.getName(), CountryUtils.getCountryFullNameByIso(context, country.getIso()));
            // Sorted by name ignoring case. Equal names may follow each other.
            if (i > 0) assertTrue(countries.get(i - 1).getName().compareToIgnoreCase(country.getName()) <= 0);
        }
        assertEquals("Germany", CountryUtils.getCountryFullNameByIso(context, "DE"));
        // The lookup accepts the code in either case.
        assertEquals("United Kingdom", CountryUtils.getCountryFullNameByIso(context, "gb"));
    }
}
