package com.valnerix.youtube.project.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.activity.VideoDetailActivity;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.service.AudioService;
import com.valnerix.youtube.project.service.CacheService;
import com.valnerix.youtube.project.util.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The shadow makes ResultReceiver results arrive through the receiver's handler, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidResultReceiver.class)
public class AutoCacheTest {

    private static final String WATCH = "https://www.youtube.com/watch?v=";
    private static final String START = "download_service_action_start_download";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SQLite db = SQLite.getInstance(app);
    private final List<DataSource> played = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private ServiceController<CacheService> cache;

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    @Before
    public void setUp() {
        // a new process: nothing playing, an empty cache queue
        AudioService.url = null;
        AudioService.title = null;
        for (DownloadItem item : db.getCachedItemList()) db.deleteCacheItem(item.getUid());
        // Every data source a MediaPlayer is given is recorded in played. Each medium reports
        // 245000 ms (4:05) and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(245000, 0);
        });
    }

    @After
    public void stopMusic() throws InterruptedException {
        AppRun.stopMusic();
    }

    /** The next start of the service with the action (and command), waiting for it while the app works. */
    private Intent nextService(Class<?> type, String action) {
        Intent[] found = new Intent[1];
        assertTrue(action, AppRun.waitFor(() -> {
            // getNextStartedService consumes each start, so they are kept in started. Starts of
            // other services or actions stay there for later calls.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
            // Takes the first match in start order. AudioService starts count only with the
            // command MP_PLAY.
            for (Intent i : started)
                if (found[0] == null && i.getComponent().getClassName().equals(type.getName())
                        && action.equals(i.getAction())
                        && (type != AudioService.class || i.getSerializableExtra("command") == Event.MP_PLAY))
                    found[0] = i;
            return found[0] != null;
        }));
        // Removed so the same start is not returned twice. queueTwo relies on this to get two
        // different START intents.
        started.remove(found[0]);
        return found[0];
    }

    /** Opens the video in music mode and runs the AudioService start the activity sends. */
    private Intent playAsMusic(String id) {
        if (audio == null) audio = AppRun.bindAudioService();
        Intent open = new Intent(app, VideoDetailActivity.class)
                .putExtra("source_url", WATCH + id).putExtra("name", id);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constant.pref_music_mode, true).apply();
        Robolectric.buildActivity(VideoDetailActivity.class, open).setup();
        Intent play = nextService(AudioService.class, "action_play");
        audio.withIntent(play).startCommand(0, 1);
        return play;
    }

    private void runCacheService(Intent intent) {
        // Built once per test. Later intents go to the same instance, like repeated starts of a
        // running service.
        if (cache == null) cache = Robolectric.buildService(CacheService.class, intent).create();
        cache.withIntent(intent).startCommand(0, 1);
        // Runs what the command posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void autoCacheOn() {
        SettingsTest.row(SettingsTest.openSettings(), "auto_cache_status").performClick();
    }

    private Notification cacheNotification() {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications())
            if ("channel_cache_progress".equals(n.getChannelId())) return n;
        return null;
    }

    @Test
    public void playedAudioIsQueuedCachedAndThenPlayedFromTheFile() {
        autoCacheOn();
        Intent play = playAsMusic("mhJazzNight");
        String stream = play.getStringExtra("url");
        // The first playback comes from the stream URL, not from a file.
        assertEquals(DataSource.toDataSource(stream), played.get(0));
        List<DownloadItem> queue = db.getCacheItemList();
        assertEquals(1, queue.size());
        assertEquals(WATCH + "mhJazzNight", queue.get(0).getSourceUrl());
        assertEquals("downloading_audio", queue.get(0).getStatus());

        runCacheService(nextService(CacheService.class, START));
        assertTrue(AppRun.waitFor(() -> cached("mhJazzNight") != null));
        DownloadItem cached = cached("mhJazzNight");
        File file = new File(cached.getLocation(), cached.getTitle());
        assertEquals(new File(Constant.def_location_hidden_cache), file.getParentFile());
        // The file name between the last '/' and the '?'. For
        // ".../media/mhPianoCalm/audio.m4a?expire=1" that is "audio.m4a". A stream URL without '?'
        // throws here.
        String media = stream.substring(stream.lastIndexOf('/') + 1, stream.indexOf('?'));
        assertEquals(new File("stubs/data/youtube/media", media).length(), file.length());
        assertTrue(AppRun.waitFor(() -> cacheNotification() != null && "Cached successfully".equals(title(cacheNotification()))));

        // The same play request again, now with start id 2. Playback is expected from the cached
        // file.
        audio.withIntent(play).startCommand(0, 2);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), played.get(played.size() - 1));
        assertTrue(db.getCacheItemList().isEmpty());
    }

    @Test
    public void aFailedCachingIsNotMarkedCachedAndKeepsTheCachedFiles() {
        autoCacheOn();
        // queued earlier, its link expired while it waited
        db.insertCacheItem(AppRun.server().getBaseUrl() + "/media/mhPianoCalm/audio.m4a?expire=1", null, WATCH + "mhPianoCalm",
                "mhPianoCalm", 0, null, Constant.def_location_hidden_cache, "downloading_audio");
        playAsMusic("mhJazzNight");
        runCacheService(nextService(CacheService.class, START));
        // A failed item also leaves the queue, so an empty queue marks the end of both items.
        assertTrue(AppRun.waitFor(() -> db.getCacheItemList().isEmpty()));
        assertEquals("Caching failed", title(cacheNotification()));
        DownloadItem cached = cached("mhJazzNight");
        assertTrue(new File(cached.getLocation(), cached.getTitle()).exists());
        assertNull(cached("mhPianoCalm"));
    }

    private DownloadItem cached(String id) {
        return db.getCachedItemBySourceUrl(WATCH + id);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Taps a notification action ("Cancel": cancel_action, ...); the service runs the start it sends. */
    private void tap(Notification notification, String title) throws Exception {
        for (Notification.Action action : notification.actions)
            if (action.title.toString().equals(title)) action.actionIntent.send();
        runCacheService(nextService(CacheService.class, title.toLowerCase() + "_action"));
    }

    private boolean wakeLockHeld() {
        return ReflectionHelpers.<PowerManager.WakeLock>getField(Helper.getInstance(app), "wakeLock").isHeld();
    }

    private static int run(PausedExecutorService tasks) {
        // Idling the main looper delivers the finished tasks' results, which may queue the next
        // task. The count covers only tasks queued before this call.
        int count = tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }

    /** Two played audios queued, CacheService started, its download tasks held until run. */
    private PausedExecutorService queueTwo() throws Exception {
        autoCacheOn();
        playAsMusic("mhJazzNight");
        // Keeps the second play apart in time from the first.
        Thread.sleep(5);
        playAsMusic("mhPianoCalm");
        Intent first = nextService(CacheService.class, START);
        Intent second = nextService(CacheService.class, START);
        PausedExecutorService tasks = new PausedExecutorService();
        // Must come before the service starts, so that the download tasks it starts are held
        // rather than run.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        runCacheService(first);
        runCacheService(second);
        return tasks;
    }

    @Test
    public void theLastQueuedAudioIsCachedFirst() throws Exception {
        PausedExecutorService tasks = queueTwo();
        assertEquals(2, db.getCacheItemList().size());
        // Two items are queued and none has been downloaded yet.
        assertEquals("Waiting for caching 1/2", title(cacheNotification()));

        // One task per run: the second download is queued only after the first one's result
        // reaches the main thread.
        assertEquals(1, run(tasks));
        assertNotNull(cached("mhPianoCalm"));
        assertNull(cached("mhJazzNight"));

        assertEquals(1, run(tasks));
        assertNotNull(cached("mhJazzNight"));
        assertTrue(db.getCacheItemList().isEmpty());
    }

    @Test
    public void cancelFromTheNotificationDropsTheQueue() throws Exception {
        PausedExecutorService tasks = queueTwo();
        tap(cacheNotification(), "Cancel");
        assertNull(cacheNotification());
        assertTrue(db.getCacheItemList().isEmpty());

        // The held tasks still run after cancel, and must leave nothing cached.
        run(tasks);
        assertTrue(db.getCachedItemList().isEmpty());
        assertFalse(tasks.hasQueuedTasks());
    }

    @Test
    public void pausedCachingKeepsItsItemAndResumesFromTheNotification() throws Exception {
        PausedExecutorService tasks = queueTwo();
        // Paused before any held task has run. The task then ends without caching its item.
        runCacheService(new Intent(app, CacheService.class).setAction("pause_action"));
        run(tasks);
        Notification paused = cacheNotification();
        assertEquals("Caching 1/2", title(paused));
        assertEquals(2, db.getCacheItemList().size());
        assertNull(cached("mhPianoCalm"));
        assertFalse(tasks.hasQueuedTasks());
        // The wake lock is let go while paused and taken again on resume.
        assertFalse(wakeLockHeld());

        tap(paused, "Resume");
        assertTrue(wakeLockHeld());
        run(tasks);
        assertNotNull(cached("mhPianoCalm"));
        assertEquals(1, db.getCacheItemList().size());
    }
}
