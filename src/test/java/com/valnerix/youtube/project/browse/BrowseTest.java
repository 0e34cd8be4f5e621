package com.valnerix.youtube.project.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.activity.MainActivity;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.newpipe_util.DownloaderImpl;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Browsing from MainActivity against the stand-in server: tabs, back stack, home, trending, search, channel, playlist. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    // ---- jobs

    @Test
    public void bottomNavigationSwitchesTabsAndBackWalksTheStack() {
        MainActivity a = start();
        // Each pair is a bottom-navigation item and the toolbar it must show. Home comes last so
        // the rest of the test starts from home.
        int[][] tabs = {{R.id.action_trend, R.id.toolbar_trend}, {R.id.action_search, R.id.toolbar_search},
                {R.id.action_download, R.id.toolbar_download}, {R.id.action_user, R.id.toolbar_user},
                {R.id.action_home, R.id.toolbar_home}};
        for (int[] tab : tabs) {
            tab(a, tab[0]);
            assertEquals(View.VISIBLE, a.findViewById(tab[1]).getVisibility());
        }
        assertTrue(fragment(a, "HomeFragment").isVisible());
        assertFalse(fragment(a, "TrendFragment").isVisible());

        // home -> playlist -> back: home again with the bottom navigation
        RecyclerView playlists = homeRow(a, R.id.rv_playlists);
        item(playlists, 0).performClick();
        assertTrue(AppRun.waitFor(() -> fragment(a, "PlaylistFragment").isVisible()));
        // Detail screens hide the bottom navigation, and going back shows it again.
        assertEquals(View.GONE, a.findViewById(R.id.bottom_nav).getVisibility());
        a.onBackPressed();
        assertTrue(AppRun.waitFor(() -> fragment(a, "HomeFragment").isVisible()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_nav).getVisibility());

        // search -> channel -> back: the search tab with its results
        RecyclerView results = search(a, "pixel");
        item(results, 0).performClick();
        assertTrue(AppRun.waitFor(() -> fragment(a, "ChannelFragment").isVisible()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_channel).getVisibility());
        a.onBackPressed();
        assertTrue(AppRun.waitFor(() -> fragment(a, "SearchFragment").isVisible()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_search).getVisibility());
        // The results must survive the trip to the channel and back; the search must not be run
        // anew into an empty list.
        assertEquals(View.VISIBLE, results.getVisibility());
        // Back from a detail screen returns to its tab. Only back on a tab finishes the activity.
        assertFalse(a.isFinishing());

        // back on a tab ends the activity
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void homeShowsRowsForTheGenreReloadsForAnotherAndRefreshes() throws Exception {
        MainActivity a = start();
        RecyclerView genres = a.findViewById(R.id.rv_jenres);
        // There are eight genres; position 4 is Sports.
        assertEquals(8, genres.getAdapter().getItemCount());
        RecyclerView videos = homeRow(a, R.id.rv_videos);
        assertTrue(text(item(videos, 0)).contains("Late Night Jazz Music Live"));
        assertTrue(text(item(homeRow(a, R.id.rv_playlists), 0)).contains("Music and Movies Soundtracks"));
        assertTrue(text(item(homeRow(a, R.id.rv_channels), 0)).contains("Melody Hall Music"));

        item(genres, 4).performClick(); // Sports
        assertTrue(AppRun.waitFor(() -> text(item(videos, 0)).contains("Best Football Goals of the Week")));
        assertEquals(2, videos.getAdapter().getItemCount());
        assertTrue(AppRun.waitFor(() -> text(item(homeRow(a, R.id.rv_channels), 0)).contains("Stadium Sport")));
        assertTrue(text(item(homeRow(a, R.id.rv_playlists), 0)).contains("Sports, Fashion and Kitchen Mix"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.content).getVisibility());

        // pull down: the rows are fetched again for the same genre
        RecyclerView.Adapter<?> before = videos.getAdapter();
        pullDown(a.findViewById(R.id.v_refresh));
        assertTrue(AppRun.waitFor(() -> videos.getAdapter() != before));
        assertTrue(AppRun.waitFor(() -> a.findViewById(R.id.content).getVisibility() == View.VISIBLE));
        assertTrue(text(item(videos, 0)).contains("Best Football Goals of the Week"));
    }

    @Test
    public void trendingShowsTheKioskVideosInAGrid() {
        MainActivity a = start();
        tab(a, R.id.action_trend);
        RecyclerView trend = a.findViewById(R.id.rv_trend);
        assertTrue(AppRun.waitFor(() -> count(trend) > 0));
        assertEquals(17, count(trend));
        assertEquals(2, ((GridLayoutManager) trend.getLayoutManager()).getSpanCount());
        String first = text(item(trend, 0));
        assertTrue(first, first.contains("Calm Piano Music for Study") && first.contains("1:00:00")
                && first.contains("5.2M views"));
        assertTrue(text(item(trend, 1)).contains("Best Football Goals of the Week"));
    }

    @Test
    public void searchShowsHistorySuggestionsResultsAndPages() {
        MainActivity a = start();
        RecyclerView results = search(a, "music");
        // Six rows make up the first page of results.
        assertEquals(6, count(results));
        assertTrue(text(item(results, 0)).contains("Melody Hall Music"));
        assertTrue(text(item(results, 4)).contains("Rock Music Festival Highlights"));

        // scrolling to the end loads the last page; after it nothing more is asked for
        results.scrollBy(0, 10000);
        assertTrue(AppRun.waitFor(() -> count(results) == 8));
        results.scrollBy(0, 10000);
        // This wait is expected to run out, because no further page may arrive; its result is
        // ignored and the count is checked next.
        AppRun.waitFor(() -> count(results) > 8);
        assertEquals(8, count(results));
        assertTrue(text(item(results, 7)).contains("Best Movies Soundtracks of the Year"));
        // The last row is an item, not the loading row, so no more pages will be asked for.
        assertFalse(showsLoadingRow(results));

        // clear: the history holds the query
        EditText field = a.findViewById(R.id.txt_search);
        View clear = a.findViewById(R.id.toolbar_search).findViewById(R.id.btn_clear);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", field.getText().toString());
        RecyclerView suggest = a.findViewById(R.id.rv_suggest);
        // History rows appear as "query\n" once texts() strips the leading spaces.
        assertTrue(AppRun.waitFor(() -> texts(suggest).contains("music\n")));
        assertEquals(View.VISIBLE, suggest.getVisibility());

        // the back button shows the results again
        a.findViewById(R.id.toolbar_search).findViewById(R.id.btn_back).performClick();
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, suggest.getVisibility());

        // typing: history matches first, then the server's suggestions; a suggestion is searched
        field.setText("mus");
        assertTrue(AppRun.waitFor(() -> texts(suggest).contains("late night jazz music live")));
        // History matches are listed before the server's suggestions.
        assertTrue(texts(suggest), texts(suggest).startsWith("music\n"));
        String chosen = text(item(suggest, 2)).trim();
        item(suggest, 2).performClick();
        assertTrue(AppRun.waitFor(() -> results.getVisibility() == View.VISIBLE));
        assertEquals(chosen, field.getText().toString());
        assertTrue(text(item(results, 0)).toLowerCase().contains(chosen));

        // an empty query is not searched
        clear.performClick();
        AppRun.waitFor(() -> suggest.getVisibility() == View.VISIBLE);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The wait itself is what matters here; the next lines check that the empty query started
        // neither a search nor loading.
        AppRun.waitFor(() -> true);
        assertEquals(View.VISIBLE, suggest.getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void searchHistoryKeepsEachQueryOnceNewestFirst() {
        MainActivity a = start();
        search(a, "jazz");
        // Moving the clock gives each search its own later time, so newest-first is decided by
        // time. The repeated "jazz" must rise to the top and appear once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        search(a, "piano");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        search(a, "jazz");

        a.findViewById(R.id.toolbar_search).findViewById(R.id.btn_clear).performClick();
        RecyclerView suggest = a.findViewById(R.id.rv_suggest);
        assertTrue(AppRun.waitFor(() -> suggest.getVisibility() == View.VISIBLE
                && texts(suggest).contains("piano")));
        String history = texts(suggest);
        assertTrue(history, history.startsWith("jazz\npiano\n"));
        assertEquals(history, 1, Collections.frequency(Arrays.asList(history.split("\n")), "jazz"));

        // typing filters the history to the queries holding the text
        EditText field = a.findViewById(R.id.txt_search);
        field.setText("pia");
        assertTrue(AppRun.waitFor(() -> texts(suggest).contains("calm piano music for study")));
        assertTrue(texts(suggest).startsWith("piano\n"));
        // Only history entries that hold the typed text remain.
        assertFalse(texts(suggest).contains("jazz\n"));
    }

    @Test
    public void channelShowsHeaderAndMorePages() {
        MainActivity a = start();
        item(homeRow(a, R.id.rv_channels), 0).performClick();
        RecyclerView channel = a.findViewById(R.id.rv_channel);
        assertTrue(AppRun.waitFor(() -> count(channel) > 0));
        View header = item(channel, 0);
        assertEquals("Melody Hall Music", ((TextView) header.findViewById(R.id.channel_title_view)).getText().toString());
        assertEquals("1,250,000 subscribers",
                ((TextView) header.findViewById(R.id.channel_subscriber_view)).getText().toString());
        assertTrue(AppRun.waitFor(() -> ((ImageView) header.findViewById(R.id.channel_avatar_view)).getDrawable() != null
                && ((ImageView) header.findViewById(R.id.channel_banner_image)).getDrawable() != null));
        // the header, then the newest five videos and the loading row
        assertEquals(7, count(channel));
        assertTrue(text(item(channel, 1)).contains("Best Movies Soundtracks of the Year"));
        assertTrue(text(item(channel, 2)).contains("Rock Music Festival Highlights"));
        assertTrue(text(item(channel, 5)).contains("Calm Piano Music for Study"));

        // The count stays at 7 when the last page arrives: the loading row gives way to a sixth
        // video after the header.
        scrollsToTheLastPage(channel, 7, "Epic Movie Themes Orchestra");
    }

    @Test
    public void playlistShowsItsVideosAndMorePages() {
        MainActivity a = start();
        item(homeRow(a, R.id.rv_playlists), 0).performClick();
        RecyclerView list = fragment(a, "PlaylistFragment").getView().findViewById(R.id.rv_playlists);
        assertTrue(AppRun.waitFor(() -> count(list) > 0));
        assertEquals("Playlist: Music and Movies Soundtracks",
                ((TextView) a.findViewById(R.id.toolbar_playlist).findViewById(R.id.txt_name)).getText().toString());
        assertEquals(5, count(list));
        assertTrue(text(item(list, 0)).contains("Late Night Jazz Music Live"));

        scrollsToTheLastPage(list, 6, "Best Movies Soundtracks of the Year");
    }

    @Test
    public void streamItemMenuSharesTheLinkAndDownloadOpensTheDialog() {
        MainActivity a = start();
        View video = item(homeRow(a, R.id.rv_videos), 0);

        video.findViewById(R.id.ic_action).performClick();
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ListView menu = AppRun.find(popup.getContentView(), ListView.class);
        // The first entry of the item menu is share.
        assertTrue(menu.performItemClick(menu.getChildAt(0), 0, 0));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text starts with the link; anything after it is not checked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://www.youtube.com/watch?v=mhJazzNight"));

        video.findViewById(R.id.ic_action_2).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.downloadDialog(a) != null));
        assertEquals("https://www.youtube.com/watch?v=mhJazzNight", AppRun.downloadDialog(a).getArguments().getString("source_url"));
    }

    @Test
    public void aFailedSearchLetsTheNextOneRunAndAnEmptyOneShowsNoOldResults() throws Exception {
        MainActivity a = start();
        search(a, "music");
        // While offline, every extractor request throws, so this search fails.
        offline(true);
        EditText field = a.findViewById(R.id.txt_search);
        field.setText("jazz");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Loading hidden means the failed search has ended. The result is ignored because the
        // piano search below proves recovery.
        AppRun.waitFor(() -> fragment(a, "SearchFragment").getView().findViewById(R.id.loading).getVisibility() == View.GONE);
        offline(false);
        RecyclerView results = search(a, "piano");
        assertTrue(text(item(results, 0)).contains("Calm Piano Music for Study"));

        field.setText("xyzzy");
        AppRun.waitFor(() -> a.findViewById(R.id.rv_suggest).getVisibility() == View.VISIBLE);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppRun.waitFor(() -> results.getVisibility() == View.VISIBLE));
        // A search with no results empties the list instead of leaving the piano results.
        assertEquals(0, count(results));
    }

    @Test
    public void suggestionsAnsweringAfterTheSearchLeaveItsResults() throws Exception {
        // background work is held back, so the search answers before the suggestions typed first
        List<Runnable> held = new ArrayList<>();
        AtomicBoolean hold = new AtomicBoolean();
        ExecutorService pool = Executors.newCachedThreadPool();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(r -> {
            if (hold.get()) held.add(r);
            else pool.execute(r);
        }));
        try {
            MainActivity a = start();
            tab(a, R.id.action_search);
            EditText field = a.findViewById(R.id.txt_search);
            hold.set(true);
            field.setText("music");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            hold.set(false);
            RecyclerView results = a.findViewById(R.id.rv_search);
            // held[0] is the suggestion fetch started by setText, and held[1] is the search.
            // Running the search first makes the suggestions answer late.
            pool.execute(held.get(1));
            assertTrue(AppRun.waitFor(() -> results.getVisibility() == View.VISIBLE && count(results) > 0));
            pool.execute(held.get(0));
            // Shutting down and awaiting the pool lets the late suggestions finish before the
            // results are checked.
            pool.shutdown();
            pool.awaitTermination(10, TimeUnit.SECONDS);
            AppRun.waitFor(() -> true);
            assertEquals(View.VISIBLE, results.getVisibility());
        } finally {
            // The reset is in finally so later tests get the default IO scheduler even if this one
            // fails.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void channelFailuresShowTheMessageAndLetTheUserTryAgain() throws Exception {
        MainActivity a = start();
        offline(true);
        item(homeRow(a, R.id.rv_channels), 0).performClick();
        String message = a.getString(R.string.msg_restart_app_on_network);
        assertTrue(AppRun.waitFor(() -> text(a.getWindow().getDecorView()).contains(message)));
        // After the failure the spinner must not be left running.
        assertEquals(View.GONE, fragment(a, "ChannelFragment").getView().findViewById(R.id.loading).getVisibility());

        // online again: opened anew it loads; a further page that fails is asked for again on the next scroll
        offline(false);
        // The channel is left and opened anew once the network is back.
        a.onBackPressed();
        item(homeRow(a, R.id.rv_channels), 0).performClick();
        RecyclerView channel = a.findViewById(R.id.rv_channel);
        assertTrue(AppRun.waitFor(() -> count(channel) == 7));
        offline(true);
        channel.scrollBy(0, 10000);
        // refused counts requests made while offline. A value above zero proves the further page
        // was asked for and failed.
        assertTrue(AppRun.waitFor(() -> refused.get() > 0));
        offline(false);
        // Each poll scrolls away and back to the end, asking for the failed page again. The loop
        // stops once the loading row is gone.
        assertTrue(AppRun.waitFor(() -> {
            channel.scrollBy(0, -100);
            channel.scrollBy(0, 10000);
            return !showsLoadingRow(channel);
        }));
        assertTrue(text(item(channel, 6)).contains("Epic Movie Themes Orchestra"));
    }

    @Test
    @Config(shadows = AppRun.PageWebView.class)
    public void likedListShowsOnlyWhatItsPageHolds() throws Exception {
        // Setting the signed-in flag makes the user tab open the playlists section.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Constant.pref_logged, true).apply();
        MainActivity a = start();
        // a playlist with a further page, then the liked list
        item(homeRow(a, R.id.rv_playlists), 0).performClick();
        View screen = fragment(a, "PlaylistFragment").getView();
        RecyclerView list = screen.findViewById(R.id.rv_playlists);
        assertTrue(AppRun.waitFor(() -> count(list) == 5));
        a.onBackPressed();
        tab(a, R.id.action_user);
        fragment(a, "UserFragment").getView().findViewById(R.id.sec_playlists).performClick();
        pageResult("[{id:'LL',thumbnail:'t',name:'Liked videos',uploaderName:'A',videoCount:'1'}]");
        RecyclerView playlists = fragment(a, "PlaylistsFragment").getView().findViewById(R.id.rv_trend);
        item(playlists, 0).findViewById(R.id.itemRoot).performClick();
        // An answer that is not a JSON list gives an empty list. The playlist view earlier held 5
        // rows and now holds 0.
        pageResult("Sign in");
        assertEquals(0, count(list));
        // opened again: the page holds one video and no more
        a.onBackPressed();
        item(playlists, 0).findViewById(R.id.itemRoot).performClick();
        pageResult("[{videoId:'mhJazzNight',thumbnail:'t',name:'Jazz night',uploaderName:'U',duration:'4:05'}]");
        assertEquals(1, count(list));
    }

    @Test
    public void contentCountryLeavesTheAppLanguage() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The result is ignored; this only waits for the key to exist before setting it.
        AppRun.waitFor(() -> pref.contains(Constant.pref_content_country_key));
        pref.edit().putString(Constant.pref_content_country_key, "DE").apply();
        MainActivity a = start();
        String video = text(item(homeRow(a, R.id.rv_videos), 0));
        // With content country DE, counts are still in the app language: "1.8M views".
        assertTrue(video, video.contains("1.8M views"));
    }

    // ---- helpers

    static final AtomicInteger refused = new AtomicInteger();

    /** The network gone, or back: each request of the extractor fails while it is gone. */
    static void offline(boolean gone) {
        // The counter restarts on each switch, so it counts only requests made since then.
        refused.set(0);
        // Only the downloader changes; the preferred localization and content country are passed
        // through unchanged.
        NewPipe.init(gone ? new Downloader() {
            @Override
            public Response execute(Request request) throws IOException {
                refused.incrementAndGet();
                throw new IOException("offline");
            }
        } : DownloaderImpl.getInstance(), NewPipe.getPreferredLocalization(), NewPipe.getPreferredContentCountry());
    }

    /** The last page's script hands its result to the app. */
    static void pageResult(String json) throws Exception {
        // The wait lets queued work run so the page just opened is among those loaded.
        AppRun.waitFor(() -> true);
        List<WebView> loaded = AppRun.PageWebView.loaded;
        // The script result goes to the most recently loaded WebView.
        AppRun.scriptResult(loaded.get(loaded.size() - 1), json);
    }

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An activity counts as started only once all three home rows hold items.
        assertTrue(AppRun.waitFor(() -> count(homeRow(a, R.id.rv_videos)) > 0
                && count(homeRow(a, R.id.rv_channels)) > 0 && count(homeRow(a, R.id.rv_playlists)) > 0));
        return a;
    }

    static RecyclerView homeRow(MainActivity a, int id) {
        return fragment(a, "HomeFragment").getView().findViewById(id);
    }

    static Fragment fragment(MainActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void tab(MainActivity a, int id) {
        a.findViewById(R.id.bottom_nav).findViewById(id).performClick();
        AppRun.waitFor(() -> true);
    }

    static RecyclerView search(MainActivity a, String query) {
        tab(a, R.id.action_search);
        EditText field = a.findViewById(R.id.txt_search);
        field.setText(query);
        RecyclerView suggest = a.findViewById(R.id.rv_suggest);
        AppRun.waitFor(() -> suggest.getVisibility() == View.VISIBLE && texts(suggest).contains(query));
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = a.findViewById(R.id.rv_search);
        assertTrue(AppRun.waitFor(() -> results.getVisibility() == View.VISIBLE && count(results) > 0));
        return results;
    }

    static int count(RecyclerView rv) {
        // A list with no adapter yet counts as empty.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** The view of a list position, scrolled into view. */
    static View item(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        // The view holder exists only after the scroll has been laid out.
        AppRun.waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Whether the last row is the adapter's "more to come" row instead of an item. */
    static boolean showsLoadingRow(RecyclerView rv) {
        // The loading row has no itemRoot; item rows do.
        return item(rv, count(rv) - 1).findViewById(R.id.itemRoot) == null;
    }

    /** Scrolling to the end loads the last page: the list grows to the size and ends on the title. */
    static void scrollsToTheLastPage(RecyclerView rv, int size, String last) {
        rv.scrollBy(0, 10000);
        assertTrue(AppRun.waitFor(() -> count(rv) == size && !showsLoadingRow(rv)));
        assertTrue(text(item(rv, size - 1)).contains(last));
    }

    static String text(View view) {
        return AppRun.screenText(view);
    }

    static String texts(RecyclerView rv) {
        // With the multiline flag, the leading spaces of every line are removed, not just the
        // first.
        return AppRun.screenText(rv).replaceAll("(?m)^ +", "");
    }

    /**
     * A finger dragging down from the top of the refresh layout: it starts refreshing; the spinner's
     * view animation, whose end calls the listener, needs a drawing surface Robolectric lacks, so the
     * layout's own registered listener is called then.
     */
    static void pullDown(SwipeRefreshLayout view) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The touch starts 10 px from the top and moves down in 40 px steps to 990, then lifts at
        // 1000. The drag is long enough to start a refresh.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 1000; y += 40)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        assertTrue(view.isRefreshing());
        // mListener is private, so the listener is read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }
}
