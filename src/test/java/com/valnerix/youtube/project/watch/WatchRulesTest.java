package com.valnerix.youtube.project.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.activity.VideoDetailActivity;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.holder.AudioPlaylistHolder;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.service.AudioService;
import com.valnerix.youtube.project.service.PopupPlayerService;
import com.valnerix.youtube.project.view.RepeatButton;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

/**
 * Repeat states, completion rules, the audio playlist numbering and the popup window.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchRulesTest {

    @BeforeClass
    public static void server() {
        // Starts the shared stub server the watch screens load from.
        AppRun.server();
    }

    private static void repeat(Context context, int state) {
        // commit() writes before returning, so the player sees the new state at its next
        // completion.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(Constant.pref_repeat_state, state).commit();
    }

    @After
    public void stopMusic() throws InterruptedException {
        // AudioService state is static, so playback is stopped before the next test.
        AppRun.stopMusic();
    }

    @Test
    public void repeatButtonCyclesOffAllOneAndKeepsTheState() {
        Context context = new WatchRun().app;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        RepeatButton button = new RepeatButton(context);
        // With nothing stored the state is -1 (off). Clicks go off → all (0) → one (1) → off.
        assertEquals(-1, button.getState());
        int[] cycle = {0, 1, -1, 0};
        for (int state : cycle) {
            button.performClick();
            assertEquals(state, button.getState());
            // -9 is not a valid state, so a missing write fails here.
            assertEquals(state, pref.getInt(Constant.pref_repeat_state, -9));
        }
        // A new button reads the stored state.
        assertEquals(0, new RepeatButton(context).getState());
    }

    @Test
    public void videoCompletionLoadsNextUnwatchedRelatedOrReplays() {
        VideoDetailActivity d = new WatchRun().openFirstHomeVideo();
        JzvdStd player = d.findViewById(R.id.jz_video);

        // all: the related list under the header starts at Lofi (nothing watched there yet)
        repeat(d, 0);
        player.onAutoCompletion();
        assertTrue(AppRun.waitFor(() -> "Lofi Beats Music Mix".equals(player.title)
                && player.state == Jzvd.STATE_PLAYING));
        // Lofi's list: Late Night Jazz (watched) is passed over for Indie Games
        player.onAutoCompletion();
        assertTrue(AppRun.waitFor(() -> "Indie Games You Missed".equals(player.title)
                && player.state == Jzvd.STATE_PLAYING));
        String url = player.url;

        // one: the same video again
        repeat(d, 1);
        player.onAutoCompletion();
        // Repeat one restarts at once: the player is preparing right after the call and keeps the
        // same url.
        assertEquals(Jzvd.STATE_PREPARING, player.state);
        assertTrue(AppRun.waitFor(() -> player.state == Jzvd.STATE_PLAYING));
        assertEquals("Indie Games You Missed", player.title);
        assertEquals(url, player.url);
    }

    @Test
    public void musicCompletionFollowsTheRepeatState() {
        WatchRun run = new WatchRun();
        VideoDetailActivity d = run.openFirstHomeVideo();
        JzvdStd player = d.findViewById(R.id.jz_video);
        WatchRun.clickHeader(d, R.id.sw_music_mode);
        assertTrue(run.run(() -> AudioService.isPlaying && player.mSeekbar.getProgress() > 0));

        // one: plays again from the start
        repeat(d, 1);
        // Idling advances the clock to near the end of the track. The extra 60 s passes the end,
        // and repeat one shows as progress dropping below 100000 while still playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertTrue(run.run(() -> player.mSeekbar.getProgress() > 150000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(run.run(() -> AudioService.isPlaying && player.mSeekbar.getProgress() < 100000));

        // off: stops at the end
        repeat(d, -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(250));
        assertTrue(run.run(() -> !AudioService.isPlaying));
        // Off leaves the finished track as the current title.
        assertEquals("Late Night Jazz Music Live", AudioService.title);

        // all: the next related video
        repeat(d, 0);
        // Playback stopped at the end, so it is started again before the next completion.
        player.mPlayPauseBtn.performClick();
        assertTrue(run.run(() -> AudioService.isPlaying));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(250));
        assertTrue(run.run(() -> "Lofi Beats Music Mix".equals(AudioService.title) && AudioService.isPlaying));
    }

    private static DownloadItem item(String id) {
        DownloadItem item = new DownloadItem();
        item.setSourceUrl("https://www.youtube.com/watch?v=" + id);
        item.setTitle(id);
        return item;
    }

    @Test
    public void playlistHolderNumbersItemsInPlayOrder() {
        AudioPlaylistHolder holder = AudioPlaylistHolder.getInstance(new WatchRun().app);
        for (String id : new String[]{"a", "b", "c"}) {
            // The returned item is the entry held in the playlist.
            holder.setItemPlaying(holder.addInPlaylist(item(id)));
        }
        assertEquals(3, holder.getPlaylist().size());
        for (int uid = 0; uid < 3; uid++) {
            // uids run 0, 1, 2 in the order the items were added.
            assertEquals(uid, holder.getPlaylist().get(uid).getUid());
        }
        assertEquals(2, holder.getItemPlaying().getUid());
        assertEquals("c", holder.getLastVideo().getTitle());

        // played again: keeps its number, no second entry
        DownloadItem again = holder.addInPlaylist(item("a"));
        // Adding "a" again returns the existing entry, uid 0, and the size stays 3.
        assertEquals(0, again.getUid());
        assertEquals(3, holder.getPlaylist().size());
    }

    @Test
    public void popupOpensCentredAndStaysOnScreenWhenResized() {
        WatchRun run = new WatchRun();
        VideoDetailActivity d = run.openFirstHomeVideo();
        // Overlays must be allowed for the popup to add its window.
        ShadowSettings.setCanDrawOverlays(true);
        WatchRun.clickHeader(d, R.id.section_pip);
        Intent start;
        // Skips other started services until the popup's start intent.
        do start = shadowOf(run.app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(PopupPlayerService.class.getName()));
        PopupPlayerService popup = Robolectric.buildService(PopupPlayerService.class, start).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(popup.getSystemService(Context.WINDOW_SERVICE));
        // The popup's window is the last view added.
        View window = windows.getViews().get(windows.getViews().size() - 1);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) window.getLayoutParams();
        DisplayMetrics screen = popup.getResources().getDisplayMetrics();
        // Centred. For example, a 1080 px screen and a 600 px window give x = (1080 - 600) / 2 =
        // 240.
        assertEquals((screen.widthPixels - p.width) / 2, p.x);
        assertEquals((screen.heightPixels - p.height) / 2, p.y);

        // dragged towards the left edge, then pinched narrower
        window.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_DOWN, 230, 60));
        window.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_MOVE, 0, 60));
        window.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_UP, 0, 60));
        window.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_DOWN, 100, 60));
        window.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 60, 220, 60));
        window.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_MOVE, 100, 60, 200, 60));
        // On failure the message shows x and width.
        assertTrue(p.x + " " + p.width, p.x >= 0 && p.x + p.width <= screen.widthPixels);
    }
}
