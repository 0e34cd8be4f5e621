package com.valnerix.youtube.project.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.activity.MainActivity;
import com.valnerix.youtube.project.activity.VideoDetailActivity;
import com.valnerix.youtube.project.cons.Constant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.List;

/** The User tab: sign in/out and the library screens read through a WebView and the update API's scripts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageWebView.class)
public class AccountTest {

    private SharedPreferences pref;
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    @Before
    public void scripts() {
        // The list is static; clearing it makes lastPage the latest load of this test.
        AppRun.PageWebView.loaded.clear();
        pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // All five script URLs are set before each test, and a test removes the ones it needs
        // missing.
        pref.edit()
                .putString(Constant.TAG_USER_SCRIPT, "javascript:user()")
                .putString(Constant.TAG_WL_SCRIPT, "javascript:wl()")
                .putString(Constant.TAG_HISTORY_SCRIPT, "javascript:history()")
                .putString(Constant.TAG_PLAYLISTS_SCRIPT, "javascript:playlists()")
                .putString(Constant.TAG_PLAYLIST_ITEM_SCRIPT, "javascript:playlistItem()")
                .apply();
    }

    private MainActivity userTab() {
        // Kept so a test can destroy the activity while its pages are still answering.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.action_user);
        // One looper pass commits the tab switch.
        AppRun.waitFor(() -> true);
        return activity;
    }

    private static View userView(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("UserFragment").getView();
    }

    private static WebView lastPage() {
        // Throws when no page has loaded.
        return AppRun.PageWebView.loaded.get(AppRun.PageWebView.loaded.size() - 1);
    }

    private static void pageFinished(WebView web, String url) {
        // Robolectric loads no page, so the test calls the app's WebViewClient itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** A load of the page, or of an image on it, fails. */
    private static void loadFails(WebView web, boolean mainFrame) {
        // Every method but getUrl answers mainFrame, so the app may call only getUrl and boolean
        // getters on it.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://m.youtube.com/") : mainFrame);
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
    }

    private static String video(String id, String name, String duration) {
        return "{\"videoId\":\"" + id + "\",\"thumbnail\":\"" + AppRun.server().getBaseUrl() + "/vi/" + id
                + "/hq.jpg\",\"name\":\"" + name + "\",\"uploaderName\":\"Melody Hall\",\"duration\":\"" + duration + "\"}";
    }

    private static String playlist(String id, String name, String count) {
        return "{\"id\":\"" + id + "\",\"thumbnail\":\"" + AppRun.server().getBaseUrl() + "/vi/" + id
                + "/hq.jpg\",\"name\":\"" + name + "\",\"uploaderName\":\"Ann Lee\",\"videoCount\":\"" + count + "\"}";
    }

    private static View screen(MainActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails when the fragment is hidden; throws if no fragment has the tag.
        assertFalse(tag, fragment.isHidden());
        return fragment.getView();
    }

    private static RecyclerView list(MainActivity activity, String tag, int id) {
        RecyclerView list = screen(activity, tag).findViewById(id);
        // Waits until each item has a child view, so findViewHolderForAdapterPosition finds it.
        AppRun.waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    /** Opens a library row of the User tab, finishes its page and hands the script's result over. */
    private static void open(MainActivity activity, int row, String url, String script, String json) throws Exception {
        // The click loads the screen's page. Finishing that page makes the app load the script
        // URL, and the script's result is then handed over.
        userView(activity).findViewById(row).performClick();
        AppRun.waitFor(() -> true);
        WebView page = lastPage();
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        pageFinished(page, url);
        assertEquals(script, shadowOf(page).getLastLoadedUrl());
        AppRun.scriptResult(page, json);
    }

    private static void back(MainActivity activity, int toolbar) {
        // Presses the back button inside the given toolbar.
        activity.findViewById(toolbar).findViewById(R.id.btn_back).performClick();
        AppRun.waitFor(() -> true);
    }

    private void signedIn() {
        // Sets preferences as a completed sign-in leaves them. Call this before userTab so the
        // screen reads them.
        pref.edit()
                .putBoolean(Constant.pref_logged, true)
                .putString(Constant.pref_account, "{\"title\":\"Ann Lee\",\"email\":\"ann@example.org\",\"cover\":\""
                        + AppRun.server().getBaseUrl() + "/vi/ann/avatar.jpg\"}")
                .putString(Constant.pref_cookies, "VISITOR_INFO1_LIVE=abc")
                .apply();
    }

    @After
    public void stopMusic() throws InterruptedException {
        // Stops the player's timer so it cannot tick into the next test.
        AppRun.stopMusic();
    }

    @Test
    public void signInStoresTheAccountAndHandsOnTheCookies() throws Exception {
        MainActivity activity = userTab();
        View user = userView(activity);
        assertEquals(View.VISIBLE, user.findViewById(R.id.btn_sign_in).getVisibility());

        user.findViewById(R.id.btn_sign_in).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        WebView loginPage = login.findViewById(R.id.web_view);
        assertEquals("https://accounts.google.com/", shadowOf(loginPage).getLastLoadedUrl());

        // the user signs in and Google shows the account page
        pageFinished(loginPage, "https://accounts.google.com/signin");
        // A sign-in page finishing is not yet the end; the dialog stays open until the account
        // page.
        assertTrue(login.isShowing());
        pageFinished(loginPage, "https://myaccount.google.com/");
        assertFalse(login.isShowing());
        assertEquals(View.VISIBLE, user.findViewById(R.id.sec_sync).getVisibility());

        WebView library = lastPage();
        assertEquals("https://m.youtube.com/feed/library", shadowOf(library).getLastLoadedUrl());
        // Cookies set before the page finishes are copied into the preferences when it finishes.
        CookieManager.getInstance().setCookie("https://m.youtube.com", "VISITOR_INFO1_LIVE=v1x");
        CookieManager.getInstance().setCookie("https://m.youtube.com", "PREF=f6=8");
        pageFinished(library, "https://m.youtube.com/feed/library");
        assertEquals("javascript:user()", shadowOf(library).getLastLoadedUrl());
        String cookies = pref.getString(Constant.pref_cookies, "");
        assertTrue(cookies, cookies.contains("VISITOR_INFO1_LIVE=v1x") && cookies.contains("PREF=f6=8"));
        // Still signed out, because only the script's result completes sign-in.
        assertFalse(pref.getBoolean(Constant.pref_logged, false));
        CookieManager.getInstance().setCookie("https://m.youtube.com", "VISITOR_INFO1_LIVE=v2y");
        // Every finish stores the cookie string again, replacing the previous one.
        pageFinished(library, "https://m.youtube.com/feed/library");
        assertEquals(CookieManager.getInstance().getCookie("https://m.youtube.com"), pref.getString(Constant.pref_cookies, ""));

        AppRun.scriptResult(library, "{\"title\":\"Ann Lee\",\"email\":\"ann@example.org\",\"cover\":\""
                + AppRun.server().getBaseUrl() + "/vi/ann/avatar.jpg\"}");
        JSONObject account = new JSONObject(pref.getString(Constant.pref_account, ""));
        assertEquals("Ann Lee", account.getString("title"));
        assertEquals("ann@example.org", account.getString("email"));
        assertTrue(pref.getBoolean(Constant.pref_logged, false));
        // The description is the email, a newline, then the title.
        assertEquals("ann@example.org\nAnn Lee", ((TextView) user.findViewById(R.id.txt_description)).getText().toString());
        assertEquals(View.GONE, user.findViewById(R.id.sec_sync).getVisibility());
        assertEquals(View.GONE, user.findViewById(R.id.btn_sign_in).getVisibility());
        assertEquals(View.VISIBLE, user.findViewById(R.id.sec_logout).getVisibility());
    }

    @Test
    public void signOutClearsTheAccountAndCookies() {
        signedIn();
        // Set so the sign-out can be seen removing it.
        CookieManager.getInstance().setCookie("https://m.youtube.com", "VISITOR_INFO1_LIVE=abc");
        MainActivity activity = userTab();
        View user = userView(activity);
        assertEquals("ann@example.org\nAnn Lee", ((TextView) user.findViewById(R.id.txt_description)).getText().toString());

        user.findViewById(R.id.sec_logout).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.waitFor(() -> true);

        assertFalse(dialog.isShowing());
        assertFalse(pref.getBoolean(Constant.pref_logged, true));
        // Sign-out stores empty strings; the null default tells them apart from removed keys.
        assertEquals("", pref.getString(Constant.pref_account, null));
        assertEquals("", pref.getString(Constant.pref_cookies, null));
        assertEquals(null, CookieManager.getInstance().getCookie("https://m.youtube.com"));
        assertEquals(activity.getString(R.string.txt_signin_desc),
                ((TextView) user.findViewById(R.id.txt_description)).getText().toString());
        assertEquals(View.VISIBLE, user.findViewById(R.id.btn_sign_in).getVisibility());
        assertEquals(View.GONE, user.findViewById(R.id.sec_logout).getVisibility());
    }

    @Test
    public void libraryScreensShowWhatTheirScriptsFoundAndGoBack() throws Exception {
        signedIn();
        MainActivity activity = userTab();
        View nav = activity.findViewById(R.id.bottom_nav);
        // Each row holds: row id, toolbar, fragment tag, page URL, script URL, script result, and
        // a text expected in the list. The playlists screen reads the library page.
        Object[][] screens = {
                {R.id.sec_wl, R.id.toolbar_wl, "WLFragment", "https://m.youtube.com/playlist?list=WL",
                        "javascript:wl()", "[" + video("mhJazzNight", "Jazz night", "4:05") + "]", "Jazz night"},
                {R.id.sec_history, R.id.toolbar_history, "HistoryFragment", "https://m.youtube.com/feed/history",
                        "javascript:history()", "[" + video("mhPianoCalm", "Calm piano", "12:00") + "]", "Calm piano"},
                {R.id.sec_playlists, R.id.toolbar_playlists, "PlaylistsFragment", "https://m.youtube.com/feed/library",
                        "javascript:playlists()", "[" + playlist("PLrock", "Rock songs", "9") + "]", "Rock songs"}};
        for (Object[] s : screens) {
            open(activity, (int) s[0], (String) s[3], (String) s[4], (String) s[5]);
            assertEquals(View.VISIBLE, activity.findViewById((int) s[1]).getVisibility());
            // Library screens hide the bottom navigation; going back shows it again.
            assertEquals(View.GONE, nav.getVisibility());
            RecyclerView list = list(activity, (String) s[2], R.id.rv_trend);
            assertEquals(1, list.getAdapter().getItemCount());
            assertTrue(AppRun.screenText(list).contains((String) s[6]));

            back(activity, (int) s[1]);
            assertFalse(activity.getSupportFragmentManager().findFragmentByTag("UserFragment").isHidden());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_user).getVisibility());
            assertEquals(View.VISIBLE, nav.getVisibility());
        }
    }

    @Test
    public void libraryRowsNeedSignInAndTheirScript() {
        MainActivity activity = userTab();
        // While signed out, none of these rows loads a page or leaves the User tab.
        for (int row : new int[]{R.id.sec_wl, R.id.sec_history, R.id.sec_playlists})
            userView(activity).findViewById(row).performClick();
        AppRun.waitFor(() -> true);
        assertTrue(AppRun.PageWebView.loaded.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_user).getVisibility());

        // signed in, but the update API has not handed the Watch later script yet
        signedIn();
        // Signed in, but with no Watch later script.
        pref.edit().remove(Constant.TAG_WL_SCRIPT).apply();
        userView(activity).findViewById(R.id.sec_wl).performClick();
        AppRun.waitFor(() -> true);
        pageFinished(lastPage(), "https://m.youtube.com/playlist?list=WL");
        String message = activity.getString(R.string.msg_restart_app_on_network);
        // Without its script, the screen shows the restart message.
        assertTrue(AppRun.waitFor(() -> AppRun.screenText(activity.getWindow().getDecorView()).contains(message)));
        back(activity, R.id.toolbar_wl);

        // Without scripts, the page URL stays the last load and the loading view is hidden.
        pref.edit().remove(Constant.TAG_HISTORY_SCRIPT).remove(Constant.TAG_PLAYLISTS_SCRIPT).apply();
        Object[][] screens = {{R.id.sec_history, R.id.toolbar_history, "HistoryFragment", "https://m.youtube.com/feed/history"},
                {R.id.sec_playlists, R.id.toolbar_playlists, "PlaylistsFragment", "https://m.youtube.com/feed/library"}};
        for (Object[] s : screens) {
            userView(activity).findViewById((int) s[0]).performClick();
            AppRun.waitFor(() -> true);
            pageFinished(lastPage(), (String) s[3]);
            AppRun.waitFor(() -> true);
            assertEquals(s[3], shadowOf(lastPage()).getLastLoadedUrl());
            assertEquals(View.GONE, screen(activity, (String) s[2]).findViewById(R.id.loading).getVisibility());
            back(activity, (int) s[1]);
        }
    }

    @Test
    public void failedImagesKeepTheLibraryList() throws Exception {
        signedIn();
        MainActivity activity = userTab();
        open(activity, R.id.sec_history, "https://m.youtube.com/feed/history", "javascript:history()",
                "[" + video("mhPianoCalm", "Calm piano", "12:00") + "]");
        RecyclerView list = list(activity, "HistoryFragment", R.id.rv_trend);
        // A failed image is not a page failure: the list stays and no toast appears.
        loadFails(lastPage(), false);
        assertEquals(View.VISIBLE, list.getVisibility());
        back(activity, R.id.toolbar_history);
        open(activity, R.id.sec_playlists, "https://m.youtube.com/feed/library", "javascript:playlists()",
                "[" + playlist("PLrock", "Rock songs", "9") + "]");
        loadFails(lastPage(), false);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesAnsweringAfterTheAppClosedAreIgnored() throws Exception {
        MainActivity activity = userTab();
        userView(activity).findViewById(R.id.btn_sign_in).performClick();
        pageFinished(ShadowDialog.getLatestDialog().findViewById(R.id.web_view), "https://myaccount.google.com/");
        WebView library = lastPage();
        // The activity is gone before its pages answer; the late answers must not crash.
        controller.pause().stop().destroy();
        CookieManager.getInstance().setCookie("https://m.youtube.com", "VISITOR_INFO1_LIVE=v1x");
        pageFinished(library, "https://m.youtube.com/feed/library");
        AppRun.scriptResult(library, "{\"title\":\"Ann Lee\",\"email\":\"ann@example.org\",\"cover\":\"\"}");
        // The account is still stored after the activity is gone.
        assertTrue(pref.getBoolean(Constant.pref_logged, false));

        // The same holds for a main-frame failure after the second activity is destroyed.
        userView(userTab()).findViewById(R.id.sec_playlists).performClick();
        AppRun.waitFor(() -> true);
        controller.pause().stop().destroy();
        loadFails(lastPage(), true);
    }

    @Test
    public void likedVideosPlaylistLoadsThroughTheWebView() throws Exception {
        signedIn();
        MainActivity activity = userTab();
        // A playlist row opens its own page and runs the playlist item script.
        open(activity, R.id.sec_playlists, "https://m.youtube.com/feed/library", "javascript:playlists()",
                "[" + playlist("LL", "Liked videos", "2") + "]");
        list(activity, "PlaylistsFragment", R.id.rv_trend).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.itemRoot).performClick();
        AppRun.waitFor(() -> true);

        View toolbar = activity.findViewById(R.id.toolbar_playlist);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The toolbar title is prefixed with "Playlist: ".
        assertEquals("Playlist: Liked videos", ((TextView) toolbar.findViewById(R.id.txt_name)).getText().toString());
        WebView page = lastPage();
        assertEquals("https://m.youtube.com/playlist?list=LL", shadowOf(page).getLastLoadedUrl());
        pageFinished(page, "https://m.youtube.com/playlist?list=LL");
        assertEquals("javascript:playlistItem()", shadowOf(page).getLastLoadedUrl());
        AppRun.scriptResult(page, "[" + video("mhJazzNight", "Jazz night", "4:05") + ","
                + video("mhRockLive1", "Rock live", "3:30") + "]");
        // The playlist screen uses its own fragment tag and list id.
        RecyclerView list = list(activity, "PlaylistFragment", R.id.rv_playlists);
        assertEquals(2, list.getAdapter().getItemCount());
        String shown = AppRun.screenText(list);
        assertTrue(shown, shown.contains("Jazz night") && shown.contains("Rock live"));

        back(activity, R.id.toolbar_playlist);
        // Back returns to the playlists screen, not to the User tab.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_playlists).getVisibility());
    }

    @Test
    public void shareAppAndSettingsRows() {
        MainActivity activity = userTab();
        userView(activity).findViewById(R.id.sec_share_app).performClick();
        // Sharing goes through a chooser around a plain-text send.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.txt_share_app), share.getStringExtra(Intent.EXTRA_TEXT));

        userView(activity).findViewById(R.id.sec_settings).performClick();
        AppRun.waitFor(() -> true);
        assertNotNull(screen(activity, "SettingsFragment"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_settings).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_nav).getVisibility());
    }

    @Test
    public void listsReadDurationsAndPlaylistCounts() throws Exception {
        signedIn();
        MainActivity activity = userTab();
        // Of five entries, three are listed. "4:xx" and the entry without thumbnail or duration
        // are dropped, "LIVE" shows as "Live", and "1:02:03" stays as given.
        open(activity, R.id.sec_wl, "https://m.youtube.com/playlist?list=WL", "javascript:wl()", "["
                + video("mhJazzNight", "Jazz night", "4:05") + ","
                + video("mhPianoCalm", "Calm piano", "1:02:03") + ","
                + video("mhRockLive1", "Rock live", "LIVE") + ","
                + video("mhLofiBeats", "Lofi beats", "4:xx") + ","
                + "{\"videoId\":\"mhMovieThem\",\"name\":\"No thumbnail\"}]");
        RecyclerView videos = list(activity, "WLFragment", R.id.rv_trend);
        assertEquals(3, videos.getAdapter().getItemCount());
        assertEquals("4:05", textAt(videos, 0, R.id.itemDurationView));
        assertEquals("1:02:03", textAt(videos, 1, R.id.itemDurationView));
        assertEquals("Live", textAt(videos, 2, R.id.itemDurationView));
        back(activity, R.id.toolbar_wl);

        // "1,234" shows as "1234". Only the first two entries are listed; the "50+" entry and the
        // one after it are not.
        open(activity, R.id.sec_playlists, "https://m.youtube.com/feed/library", "javascript:playlists()", "["
                + playlist("PLbig", "Big list", "1,234") + ","
                + playlist("PLsmall", "Small list", "7") + ","
                + playlist("PLmix", "Mix", "50+") + ","
                + playlist("PLafter", "After the mix", "3") + "]");
        RecyclerView playlists = list(activity, "PlaylistsFragment", R.id.rv_trend);
        assertEquals(2, playlists.getAdapter().getItemCount());
        assertEquals("1234", textAt(playlists, 0, R.id.itemStreamCountView));
        assertEquals("7", textAt(playlists, 1, R.id.itemStreamCountView));
    }

    private static String textAt(RecyclerView list, int position, int id) {
        // Throws if that position has no laid-out holder.
        return AppRun.text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    @Test
    public void reCaptchaOpensTheRefreshPageAndRetriesWhenClosed() throws Exception {
        signedIn();
        MainActivity activity = userTab();
        open(activity, R.id.sec_wl, "https://m.youtube.com/playlist?list=WL", "javascript:wl()",
                "[" + video("mhJazzNight", "Jazz night", "4:05") + "]");
        list(activity, "WLFragment", R.id.rv_trend).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.itemRoot).performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();

        // The detail screen binds the audio service, so the service must exist before the activity
        // starts.
        AppRun.bindAudioService();
        AppRun.server().askForReCaptcha(1);
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, watch).setup().get();
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog refresh = ShadowDialog.getLatestDialog();
        WebView page = refresh.findViewById(R.id.web_view);
        assertEquals("https://www.youtube.com/watch?v=mhJazzNight", shadowOf(page).getLastLoadedUrl());

        // Back does not close the dialog before its page has finished. After the page finishes,
        // back closes it, and the screen retries and fills its related list.
        refresh.onBackPressed();
        assertTrue(refresh.isShowing());
        pageFinished(page, "https://www.youtube.com/watch?v=mhJazzNight");
        refresh.onBackPressed();
        assertFalse(refresh.isShowing());

        RecyclerView related = detail.findViewById(R.id.rv_related);
        assertTrue(AppRun.waitFor(() -> related.getAdapter() != null));
    }
}
