package com.valnerix.youtube.project.watch;

import static com.valnerix.youtube.project.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.activity.MainActivity;
import com.valnerix.youtube.project.activity.VideoDetailActivity;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.dialog.DownloadDialog;
import com.valnerix.youtube.project.holder.VideoHistoryHolder;
import com.valnerix.youtube.project.model.VideoHistoryModel;
import com.valnerix.youtube.project.service.AudioService;
import com.valnerix.youtube.project.service.PopupPlayerService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.schabi.newpipe.extractor.stream.StreamType;

import java.time.Duration;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    private static final String JAZZ = "Late Night Jazz Music Live";
    private static final String LOFI = "Lofi Beats Music Mix";

    @BeforeClass
    public static void server() {
        // One test server for the whole class.
        AppRun.server();
    }

    @After
    public void stopMusic() throws InterruptedException {
        // Audio started by one test must not keep playing into the next.
        AppRun.stopMusic();
    }

    @Test
    public void videoFromListPlaysWithDetailHeaderAndRelated() {
        VideoDetailActivity d = new WatchRun().openFirstHomeVideo();

        JzvdStd player = d.findViewById(R.id.jz_video);
        // The URL is the failure message.
        assertTrue(player.url, player.url.contains("/media/mhJazzNight/video.mp4"));
        assertEquals(JAZZ, player.title);
        assertEquals(Jzvd.STATE_PLAYING, player.state);

        View header = WatchRun.row(d, 0);
        assertEquals(JAZZ, text(header, R.id.txt_name));
        assertEquals("Melody Hall Music", text(header, R.id.detail_uploader_text_view));
        // Short counts before the description is opened: 52,310 shows as 52.3K and 1,840,233 as
        // 1.8M.
        assertEquals("52.3K", text(header, R.id.detail_thumbs_up_count_view));
        assertEquals("410", text(header, R.id.detail_thumbs_down_count_view));
        assertEquals("1.8M", text(header, R.id.detail_view_count_view));
        // The description stays hidden until the section name is tapped.
        assertEquals(View.GONE, header.findViewById(R.id.txt_description).getVisibility());
        assertEquals(LOFI, text(WatchRun.row(d, 1), R.id.itemVideoTitleView));

        header.findViewById(R.id.section_name).performClick();
        assertEquals(View.VISIBLE, header.findViewById(R.id.txt_description).getVisibility());
        assertTrue(text(header, R.id.txt_description).contains("A full late night jazz set"));
        // Once the section is opened the same counts show in full.
        assertEquals("52,310", text(header, R.id.detail_thumbs_up_count_view));
        assertEquals("1,840,233 views", text(header, R.id.detail_view_count_view));
    }

    private static Intent share(String text) {
        // The explicit component sends the share straight to the detail, as if it were picked from
        // the share sheet.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setComponent(new ComponentName("com.valnerix.youtube", VideoDetailActivity.class.getName()));
    }

    @Test
    public void sharedLinkPlaysAndOtherTextGoesBackToMain() {
        WatchRun run = new WatchRun();
        AppRun.grantStorage();

        VideoDetailActivity watch = run.detail(share("https://www.youtube.com/watch?v=mhRockLive1"));
        assertEquals("Rock Music Festival Highlights", ((JzvdStd) watch.findViewById(R.id.jz_video)).title);

        // A short link carries the id in its path instead of in v=.
        VideoDetailActivity shortLink = run.detail(share("https://youtu.be/mhFilmScore"));
        JzvdStd player = shortLink.findViewById(R.id.jz_video);
        assertEquals("Best Movies Soundtracks of the Year", player.title);
        assertEquals(Jzvd.STATE_PLAYING, player.state);

        // Built directly rather than through run.detail, which would wait for a related list that
        // text without a link never shows.
        VideoDetailActivity other = Robolectric.buildActivity(VideoDetailActivity.class,
                share("look at this")).setup().get();
        assertTrue(ShadowToast.showedToast("Something went wrong"));
        assertTrue(other.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headerActions() {
        WatchRun run = new WatchRun();
        VideoDetailActivity d = run.openFirstHomeVideo();

        WatchRun.clickHeader(d, R.id.section_share);
        Intent chooser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // This overload of getParcelableExtra exists from API 33, so the test SDK must be at least
        // 33.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://www.youtube.com/watch?v=mhJazzNight"));

        WatchRun.clickHeader(d, R.id.section_download);
        // The dialog is committed asynchronously and appears among the fragments only after the
        // main looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(d.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DownloadDialog));

        WatchRun.clickHeader(d, R.id.section_repeat);
        // The default of -9 tells an unwritten value apart from the 0 that one tap stores.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(d).getInt(Constant.pref_repeat_state, -9));

        JzvdStd player = d.findViewById(R.id.jz_video);
        WatchRun.row(d, 1).findViewById(R.id.itemRoot).performClick();
        assertTrue(AppRun.waitFor(() -> LOFI.equals(player.title) && player.state == Jzvd.STATE_PLAYING));

        // uploader: back to MainActivity, which shows the channel posted on EventBus
        WatchRun.clickHeader(d, R.id.detail_uploader_root_layout);
        // Tapping the uploader finishes the detail and starts MainActivity.
        assertTrue(d.isFinishing());
        Intent back = shadowOf(d).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Main was left paused and stopped by openFirstHomeVideo; it gets the new intent and comes
        // back to the front as the system would do.
        run.main.newIntent(back).restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View screen = run.main.get().getWindow().getDecorView();
        // The channel loads from the server, so it is waited for.
        assertTrue(AppRun.waitFor(() -> AppRun.screenText(screen).contains("1,250,000 subscribers")));
        assertTrue(AppRun.screenText(screen).contains("Melody Hall Music"));
    }

    @Test
    public void musicModePlaysAudioWithNotificationAndControls() {
        WatchRun run = new WatchRun();
        VideoDetailActivity d = run.openFirstHomeVideo();
        JzvdStd player = d.findViewById(R.id.jz_video);
        NotificationManager notifications = (NotificationManager) d.getSystemService(Context.NOTIFICATION_SERVICE);

        WatchRun.clickHeader(d, R.id.sw_music_mode);
        // run is used instead of waitFor because AudioService is driven through startService, and
        // only run delivers those starts.
        assertTrue(run.run(() -> JAZZ.equals(AudioService.title) && AudioService.isPlaying
                && shadowOf(notifications).getAllNotifications().size() == 1));
        assertEquals(View.VISIBLE, player.mMusicModeBg.getVisibility());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(JAZZ, notification.extras.getString(Notification.EXTRA_TITLE));

        // progress ticks move the seek bar
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // idleFor advanced the main looper clock by 3 s, and playback position follows that clock,
        // so progress (in ms) reaches at least 3000.
        assertTrue(run.run(() -> player.mSeekbar.getProgress() >= 3000));
        // The 245000 ms duration set in WatchRun prints as 4:05.
        assertTrue(player.durationTextView.getText().toString().endsWith(" / 4:05"));

        player.mPlayPauseBtn.performClick();
        assertTrue(run.run(() -> !AudioService.isPlaying));
        player.mPlayPauseBtn.performClick();
        assertTrue(run.run(() -> AudioService.isPlaying));

        // seek: drag the seek bar to its middle, the next ticks come from there
        player.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        // The player is given a size so the seek bar has a width to touch. Half the bar is about
        // half of 245000 ms, roughly 122500, which is above the 100000 checked.
        player.layout(0, 0, 1000, 600);
        float middle = player.mSeekbar.getWidth() / 2f;
        player.mSeekbar.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_DOWN, middle, 10));
        player.mSeekbar.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_UP, middle, 10));
        int target = player.mSeekbar.getProgress();
        assertTrue(String.valueOf(target), target > 100000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(run.run(() -> player.mSeekbar.getProgress() > target));

        // next: the next related video; previous: back to the first item of the playlist
        player.mNextBtn.performClick();
        // Next takes the next related video; after it the previous button is fully opaque, that
        // is, enabled.
        assertTrue(run.run(() -> LOFI.equals(AudioService.title) && AudioService.isPlaying));
        assertEquals(1f, player.mPrevBtn.getAlpha(), 0f);
        player.mPrevBtn.performClick();
        assertTrue(run.run(() -> JAZZ.equals(AudioService.title) && AudioService.isPlaying));

        // the notification opens the detail on the playing item
        WatchRun.pressBack(d);
        // Back finishes the detail while the music keeps playing.
        assertTrue(d.isFinishing());
        notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent[] open = shadowOf(notification.contentIntent).getSavedIntents();
        // A content intent can hold a stack of intents; the last one is the activity that ends up
        // on top.
        Intent openApp = open[open.length - 1];
        assertEquals("action_open_app", openApp.getAction());
        VideoDetailActivity opened = run.detail(openApp);
        assertEquals(JAZZ, text(WatchRun.row(opened, 0), R.id.txt_name));
        JzvdStd openedPlayer = opened.findViewById(R.id.jz_video);
        assertEquals(View.VISIBLE, openedPlayer.mMusicModeBg.getVisibility());
        // Reopening the detail does not restart or stop the audio.
        assertTrue(AudioService.isPlaying);

        // leaving music mode: the audio stops, the video player plays
        WatchRun.clickHeader(opened, R.id.sw_music_mode);
        // Leaving music mode clears the service title and hands playback back to the video player.
        assertTrue(run.run(() -> AudioService.title == null && openedPlayer.state == Jzvd.STATE_PLAYING));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(View.INVISIBLE, openedPlayer.mMusicModeBg.getVisibility());
        assertEquals(JAZZ, openedPlayer.title);
    }

    @Test
    public void autoNextPlaysTheFirstRelatedVideoNotSeenYetAndRemembersIt() {
        VideoDetailActivity d = new WatchRun().openFirstHomeVideo();
        JzvdStd player = d.findViewById(R.id.jz_video);
        // commit, not apply, so the value is stored before autoplay reads it.
        PreferenceManager.getDefaultSharedPreferences(d).edit().putInt(Constant.pref_repeat_state, 0).commit();
        VideoHistoryHolder history = VideoHistoryHolder.getInstance(d);

        // the one playing is a live stream: its related videos still follow it
        ReflectionHelpers.setField(history.getLastVideo().getStreamInfo(), "streamType", StreamType.LIVE_STREAM);
        // The stub engine knows no length, so the end of the media is signalled by hand.
        player.onAutoCompletion();
        assertTrue(AppRun.waitFor(() -> LOFI.equals(player.title) && player.state == Jzvd.STATE_PLAYING));
        // URL and name are joined so that one assertion checks both.
        assertEquals("https://www.youtube.com/watch?v=mhLofiBeats " + LOFI,
                history.getLastVideo().getUrl() + " " + history.getLastVideo().getName());

        // each related video after the first one is seen: the first one plays
        history.addStreamInfo(new VideoHistoryModel("https://www.youtube.com/watch?v=paIndieGame", "Indie Games You Missed", null));
        // The history now holds a video that earlier steps did not open; the next autoplay is
        // checked against it.
        player.onAutoCompletion();
        assertTrue(AppRun.waitFor(() -> "Calm Piano Music for Study".equals(player.title) && player.state == Jzvd.STATE_PLAYING));
    }

    private static Intent popupStart(WatchRun run) {
        Intent intent;
        // Drains the queue: starts for other services are dropped, and null means the popup
        // service was never started.
        while ((intent = shadowOf(run.app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(PopupPlayerService.class.getName())) return intent;
        }
        return null;
    }

    @Test
    public void popupPlayerWindow() {
        WatchRun run = new WatchRun();
        VideoDetailActivity d = run.openFirstHomeVideo();

        // Without overlay permission the tap opens the settings screen and starts no service.
        ShadowSettings.setCanDrawOverlays(false);
        WatchRun.clickHeader(d, R.id.section_pip);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(d).getNextStartedActivity().getAction());
        assertNull(popupStart(run));

        ShadowSettings.setCanDrawOverlays(true);
        // Stored with commit so the click below reads it.
        PreferenceManager.getDefaultSharedPreferences(d).edit().putBoolean(Constant.pref_music_mode, true).commit();
        WatchRun.clickHeader(d, R.id.section_pip);
        assertTrue(ShadowToast.showedToast("Popup player is not available while music mode is on"));
        assertNull(popupStart(run));
        PreferenceManager.getDefaultSharedPreferences(d).edit().putBoolean(Constant.pref_music_mode, false).commit();

        WatchRun.clickHeader(d, R.id.section_pip);
        Intent start = popupStart(run);
        assertNotNull(start);
        // Started services are not run on their own, so the recorded start is built and delivered
        // by hand.
        ServiceController<PopupPlayerService> popup = Robolectric.buildService(PopupPlayerService.class, start)
                .create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        ShadowWindowManagerImpl windows = Shadow.extract(popup.get().getSystemService(Context.WINDOW_SERVICE));
        // The popup is the view added to the window manager last.
        View window = windows.getViews().get(windows.getViews().size() - 1);
        JzvdStd player = window.findViewById(R.id.jz_video);
        assertTrue(player.url.contains("/media/mhJazzNight/video.mp4"));
        assertEquals(JAZZ, player.title);
        assertEquals(Jzvd.STATE_PLAYING, player.state);

        // drag by one finger, then widen with two
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // The finger moves by (-50, -30) and the window position moves by (+50, +30); the new x is
        // also saved in preferences.
        int x = params.x, y = params.y, width = params.width;
        window.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_DOWN, 120, 60));
        window.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_MOVE, 70, 30));
        window.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_UP, 70, 30));
        assertEquals(x + 50, params.x);
        assertEquals(y + 30, params.y);
        assertEquals(x + 50, PreferenceManager.getDefaultSharedPreferences(d).getInt(Constant.pref_popup_saved_x, 0));

        window.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_DOWN, 100, 60));
        // ACTION_POINTER_2_DOWN is the second pointer going down. The fingers spread from 40 px to
        // 120 px apart, so the window widens.
        window.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 60, 140, 60));
        window.dispatchTouchEvent(WatchRun.touch(MotionEvent.ACTION_MOVE, 80, 60, 200, 60));
        assertTrue(params.width + " > " + width, params.width > width);
        // The height keeps a 16:9 ratio to the width; for example, a width of 640 gives 360.
        assertEquals((int) (params.width / (16f / 9f)), params.height);

        // open in new: the detail in a new task, the window closes
        window.findViewById(R.id.btn_open_in_new_popup).performClick();
        // The started activity comes from the service context, hence the new-task flag.
        Intent open = shadowOf(run.app).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=mhJazzNight", open.getStringExtra("source_url"));
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(windows.getViews().contains(window));
        assertTrue(shadowOf(popup.get()).isStoppedBySelf());

        // close
        popup.withIntent(start).startCommand(0, 2);
        // A second start with id 2 reuses the first intent, and the service opens a new window for
        // it.
        View again = windows.getViews().get(windows.getViews().size() - 1);
        again.findViewById(R.id.btn_close_popup).performClick();
        assertFalse(windows.getViews().contains(again));
    }

    @Test
    public void backGoesToMain() {
        VideoDetailActivity d = new WatchRun().openFirstHomeVideo();
        WatchRun.pressBack(d);
        assertTrue(d.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }
}
