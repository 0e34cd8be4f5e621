package com.valnerix.youtube.project.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.activity.MainActivity;
import com.valnerix.youtube.project.activity.UpdateActivity;
import com.valnerix.youtube.project.app.App;
import com.valnerix.youtube.project.api.YouTubeApi;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.helper.Helper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/** The update check at the start, the update and other-app screens and the notification message. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The preference keys the start copies from the update data. Each must hold a "javascript:"
     * value equal to the one in the stub.
     */
    private static final String[] SCRIPTS = {Constant.TAG_HISTORY_SCRIPT, Constant.TAG_WL_SCRIPT,
            Constant.TAG_PLAYLIST_ITEM_SCRIPT, Constant.TAG_PLAYLISTS_SCRIPT, Constant.TAG_USER_SCRIPT};

    /**
     * Set once for the whole class, since every test reads links built on the same stub server.
     */
    private static String base;
    private Application app;
    private SharedPreferences pref;
    private JSONObject data;

    @BeforeClass
    public static void server() {
        base = AppRun.server().getBaseUrl();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        // The stub data names the server as {server}. It is replaced so the update links point at
        // the running stub server.
        data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/update/main.json").toPath()))
                .replace("{server}", base));
        // the Helper singleton keeps the context of the first App; each test has its own App
        Field helper = Helper.class.getDeclaredField("instance");
        // Setting the static field to null makes the next getInstance build a new Helper with this
        // test's app.
        helper.setAccessible(true);
        helper.set(null, null);
        // A leftover APK from an earlier test would make the update button install without
        // downloading, so the folder is cleared.
        Helper.getInstance(app).deleteRecursive(new File(Constant.def_location_apks));
    }

    /**
     * Uses the launcher intent, as a start from the home screen would. setup() runs create, start
     * and resume before returning.
     */
    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Starts the app once so the update data arrives in the prefs. */
    private void fetchUpdateData() {
        Activity main = launch();
        assertFalse(main.isFinishing());
        // The fetch is asynchronous, so both keys stay empty until it lands. The other-app test
        // needs the chameleon data as well as the message.
        assertTrue(AppRun.waitFor(() -> !pref.getString(Constant.TAG_NOTIFICATION_MESSAGE, "").isEmpty()
                && !pref.getString(Constant.TAG_CHAMELEON, "").isEmpty()));
    }

    /** Points the app at an update server that is not there. */
    private OkHttpClient noUpdateServer() throws Exception {
        // The socket is closed before use, so nothing listens on that port and calls to it are
        // refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        OkHttpClient client = new OkHttpClient();
        // Replaces the app's static API. The client is returned so a test can wait until its calls
        // have ended.
        Field api = App.class.getDeclaredField("youTubeApi");
        api.setAccessible(true);
        api.set(null, new Retrofit.Builder().baseUrl("http://127.0.0.1:" + port + "/").client(client)
                .build().create(YouTubeApi.class));
        return client;
    }

    /** The next activity the app started, leaving out the permission requests. */
    private Intent nextStarted() {
        // Robolectric records permission requests as started activities with this action. They are
        // skipped, and the loop ends with null once the queue is empty.
        Intent intent;
        do intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    private Intent waitForStartedActivity() {
        // An array, because the lambda may only capture effectively final locals.
        Intent[] started = new Intent[1];
        assertTrue(AppRun.waitFor(() -> (started[0] = nextStarted()) != null));
        return started[0];
    }

    /** Starts the app from the launcher and returns the screen it opened instead of MainActivity. */
    private Intent launchForUpdate() {
        Activity main = launch();
        // A finishing MainActivity means the launch handed over to another screen.
        assertTrue(main.isFinishing());
        Intent next = nextStarted();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void touch(View view) {
        // Only an ACTION_UP is sent, and these sections act on it. Idling 200 ms runs what the
        // touch posted to the main looper.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void assertInstallIntent(Intent intent, File apk) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The install intent points at the file by its absolute path.
        assertEquals(apk.getAbsolutePath(), intent.getData().getPath());
    }

    // ---- job 1: the start fetches the update data

    @Test
    public void startStoresNotificationMessageAndScripts() throws Exception {
        fetchUpdateData();

        assertEquals(data.getString(Constant.TAG_NOTIFICATION_MESSAGE),
                pref.getString(Constant.TAG_NOTIFICATION_MESSAGE, ""));
        for (String script : SCRIPTS) {
            assertTrue(pref.getString(script, "").startsWith("javascript:"));
            assertEquals(data.getString(script), pref.getString(script, ""));
        }
        // 2 is the version code in the stub data. The manifest says 1, so later launches see a
        // newer version.
        assertEquals(2, pref.getInt(Constant.TAG_LAST_APP_VERSION_CODE, 0));
    }

    @Test
    public void startWithoutUpdateServerShowsMainActivity() throws Exception {
        OkHttpClient client = noUpdateServer();
        Activity main = launch();
        // Waits until the failed call has ended, so the asserts below see its outcome.
        assertTrue(AppRun.waitFor(() -> client.dispatcher().runningCallsCount() == 0));

        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.bottom_nav));
        assertEquals("", pref.getString(Constant.TAG_NOTIFICATION_MESSAGE, ""));
        // A failed check starts no other screen.
        assertNull(nextStarted());
    }

    // ---- job 2: a newer version opens the update screen; skip stays in the app

    @Test
    public void newerVersionOpensUpdateScreenAndSkipOpensMainActivity() throws Exception {
        fetchUpdateData();
        Intent update = launchForUpdate();

        // Every extra below comes from the stub data.
        assertEquals("update", update.getAction());
        assertTrue(update.getBooleanExtra("defaultIsVisible", false));
        assertTrue(update.getBooleanExtra("defaultIsApk", false));
        assertTrue(update.getBooleanExtra("isSkipVisible", false));
        assertEquals("com.letvid.youtube", update.getStringExtra("defaultId"));
        assertEquals("letvid-2.apk", update.getStringExtra("defaultApkName"));
        assertEquals(base + "/update/letvid-2.apk", update.getStringExtra("defaultUrl"));
        assertEquals(data.getString(Constant.TAG_LAST_APP_NEWS), update.getStringExtra("releaseNote"));
        assertTrue(update.getBooleanExtra("isVisible", false));
        assertEquals(data.getString(Constant.TAG_UPDATE_URL), update.getStringExtra("url"));

        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        View skip = screen.findViewById(R.id.btn_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertTrue(screen.isFinishing());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.bottom_nav));
        // A MainActivity reached through skip does not send the user to the update screen again.
        assertNull(nextStarted());
    }

    @Test
    public void versionComparisonPicksTheScreen() throws Exception {
        noUpdateServer();
        // 0 and 1 are not above the installed 1, so MainActivity stays. 2 is above it, so the
        // update screen opens. apply() updates the in-memory prefs at once, so the next launch
        // sees the value.
        pref.edit().putInt(Constant.TAG_LAST_APP_VERSION_CODE, 0).apply();
        assertFalse(launch().isFinishing());
        pref.edit().putInt(Constant.TAG_LAST_APP_VERSION_CODE, 1).apply(); // the manifest's versionCode
        assertFalse(launch().isFinishing());
        pref.edit().putInt(Constant.TAG_LAST_APP_VERSION_CODE, 2)
                .putBoolean(Constant.TAG_UPDATE_SKIP_VISIBILITY, false).apply();
        Intent update = launchForUpdate();
        assertEquals("update", update.getAction());
        // The default passed here is true, so a false proves the pref reached the extra.
        assertFalse(update.getBooleanExtra("isSkipVisible", true));
    }

    // ---- job 3: the update screen

    @Test
    public void updateScreenShowsNotesAsBulletsAndTheInstalledStore() throws Exception {
        fetchUpdateData();
        Intent update = launchForUpdate();

        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        // Each line of the release notes becomes a bullet (U+2022).
        assertEquals("\u2022 Faster search\n\u2022 Downloads go on in the background\n\u2022 Fixes for the music mode",
                ((TextView) screen.findViewById(R.id.txt_news)).getText().toString());
        // With no store installed, the store button is hidden but keeps its space.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.sec_btn_store).getVisibility());

        // The stores are installed one by one and the screen is rebuilt each time. With all three
        // present the label is AppGallery, so Huawei wins over Samsung, and Samsung over Xiaomi.
        String[][] stores = {{Constant.XIAOMI_STORE_PACKAGE, "Xiaomi Market"},
                {Constant.SAMSUNG_STORE_PACKAGE, "Galaxy Store"}, {Constant.HUAWEI_STORE_PACKAGE, "AppGallery"}};
        for (String[] store : stores) {
            PackageInfo info = new PackageInfo();
            info.packageName = store[0];
            shadowOf(app.getPackageManager()).installPackage(info);
            screen = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.sec_btn_store).getVisibility());
            assertEquals(store[1], ((TextView) screen.findViewById(R.id.btn_update_now_store)).getText().toString());
        }
        touch(screen.findViewById(R.id.sec_btn_store));
        Intent store = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store button opens the update URL, not the APK link.
        assertEquals(data.getString(Constant.TAG_UPDATE_URL), store.getDataString());
    }

    @Test
    public void updateButtonDownloadsInstallsReopensAndProblemDeletes() throws Exception {
        // Storage is granted up front, so the button downloads without asking.
        AppRun.grantStorage();
        fetchUpdateData();
        Intent update = launchForUpdate();
        while (nextStarted() != null) ;

        // The queue was drained above, so the next started activity is the install intent.
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        touch(screen.findViewById(R.id.sec_btn_default));
        File apk = new File(Constant.def_location_apks, "letvid-2.apk");
        assertInstallIntent(waitForStartedActivity(), apk);
        assertEquals(new String(Files.readAllBytes(new File("stubs/data/update/letvid-2.apk").toPath())),
                new String(Files.readAllBytes(apk.toPath())));
        // The buttons come back once the download has ended.
        assertTrue(AppRun.waitFor(() -> screen.findViewById(R.id.sec_btns).getVisibility() == View.VISIBLE));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());

        // the APK is there: the button installs it again without downloading
        touch(screen.findViewById(R.id.sec_btn_default));
        // No wait here: an APK already on disk gives the install intent at once.
        assertInstallIntent(nextStarted(), apk);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());

        // "any problem": the apks folder goes
        screen.findViewById(R.id.sec_problem).performClick();
        assertFalse(new File(Constant.def_location_apks).exists());
        assertEquals(app.getString(R.string.toast_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateButtonWithoutPermissionAsksThenDownloads() throws Exception {
        fetchUpdateData();
        Intent update = launchForUpdate();
        while (nextStarted() != null) ;

        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        touch(screen.findViewById(R.id.sec_btn_default));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(screen).getLastRequestedPermission();
        assertNotNull(request);
        // No install intent until permission is granted.
        assertNull(nextStarted());

        AppRun.grantStorage();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertInstallIntent(waitForStartedActivity(), new File(Constant.def_location_apks, "letvid-2.apk"));
    }

    @Test
    public void failedDownloadShowsTheButtonsAgain() throws Exception {
        AppRun.grantStorage();
        fetchUpdateData();
        // The stub server has no such file, so the download fails.
        Intent update = launchForUpdate().putExtra("defaultUrl", base + "/update/gone.apk");
        while (nextStarted() != null) ;

        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        touch(screen.findViewById(R.id.sec_btn_default));
        assertTrue(AppRun.waitFor(() -> screen.findViewById(R.id.sec_btns).getVisibility() == View.VISIBLE));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());
        assertNull(nextStarted());
    }

    @Test
    public void updateWithoutApkAsksPermissionThenOpensItsUrlAndWebsiteOpens() throws Exception {
        fetchUpdateData();
        // With is-apk false the button opens the link instead of downloading.
        pref.edit().putBoolean(Constant.TAG_LAST_APP_IS_APK, false).apply();
        Intent update = launchForUpdate();
        while (nextStarted() != null) ;

        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        touch(screen.findViewById(R.id.sec_btn_default));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(screen).getLastRequestedPermission();
        AppRun.grantStorage();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(base + "/update/letvid-2.apk", waitForStartedActivity().getDataString());
        // Nothing is written to disk on this path.
        assertFalse(new File(Constant.def_location_apks, "letvid-2.apk").exists());

        // granted: the button opens the link at once
        touch(screen.findViewById(R.id.sec_btn_default));
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(base + "/update/letvid-2.apk", open.getDataString());

        // Found by its label, as no view id is used for it here.
        View website = findByText(screen.getWindow().getDecorView(), "Website");
        website.performClick();
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertTrue(site.getDataString().startsWith("https://"));
    }

    /**
     * Depth-first search in child order. Returns the first match, or null if none.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    // ---- job 4: the other app

    @Test
    public void otherAppScreenShowsItAndDownloadsIt() throws Exception {
        AppRun.grantStorage();
        fetchUpdateData();
        // 1 equals the installed version, so no update is offered. The launch shows the other app
        // (action "chameleon") from the fetched data instead.
        pref.edit().putInt(Constant.TAG_LAST_APP_VERSION_CODE, 1).apply();
        Intent other = launchForUpdate();
        while (nextStarted() != null) ;
        assertEquals("chameleon", other.getAction());

        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, other).setup().get();
        assertEquals("LetVid Music", ((TextView) screen.findViewById(R.id.page_title)).getText().toString());
        assertEquals(app.getString(R.string.txt_description),
                ((TextView) screen.findViewById(R.id.page_subtitle)).getText().toString());
        assertEquals("\u2022 Music from YouTube\n\u2022 Playlists offline\n\u2022 Sleep timer",
                ((TextView) screen.findViewById(R.id.txt_news)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.icon).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_skip).getVisibility());
        assertEquals(app.getString(R.string.txt_download),
                ((TextView) screen.findViewById(R.id.btn_update_now_default)).getText().toString());

        touch(screen.findViewById(R.id.sec_btn_default));
        // The download uses the other app's APK name.
        assertInstallIntent(waitForStartedActivity(), new File(Constant.def_location_apks, "letvid-music.apk"));
    }

    // ---- job 5: the notification message

    @Test
    public void startShowsTheNotificationMessageUntilDontShowAgain() throws Exception {
        AppRun.grantStorage();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // No prior fetch, so the message has to arrive during this launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        String message = data.getString(Constant.TAG_NOTIFICATION_MESSAGE);
        assertTrue(AppRun.waitFor(() -> pref.getString(Constant.TAG_NOTIFICATION_MESSAGE, "").equals(message)));
        controller.windowFocusChanged(true);
        // The dialog appears after a delay and needs window focus. 6 s of looper time covers that
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, dialog.getContentView().getText().toString());
        // The negative button turns the message off for good.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(pref.getBoolean(Constant.TAG_IS_ENABLE_NOTIFICATION, true));

        // the next time MainActivity opens the message stays away
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Some dialog still shows, so the check below has something to look at.
        assertFalse(ShadowDialog.getShownDialogs().isEmpty());
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(AppRun.screenText(shown.getWindow().getDecorView()).contains(message));
    }
}
