package com.valnerix.youtube.project.watch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.activity.MainActivity;
import com.valnerix.youtube.project.activity.VideoDetailActivity;
import com.valnerix.youtube.project.holder.AudioPlaylistHolder;
import com.valnerix.youtube.project.holder.VideoHistoryHolder;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.service.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import cn.jzvd.Jzvd;

/** Runs the watching screens: the detail opened from the home list or by an intent, with AudioService bound. */
class WatchRun {

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> main;
    ServiceController<AudioService> audio;

    /** Forgets what earlier runs in this process left in the app's singletons; MediaPlayer prepares any URL. */
    WatchRun() {
        // The holders are process-wide singletons, so a history, playlist or playing item from an
        // earlier test would otherwise carry into this one.
        VideoHistoryHolder.getInstance(app).getVideos().clear();
        AudioPlaylistHolder.getInstance(app).setPlaylist(new ArrayList<>());
        AudioPlaylistHolder.getInstance(app).setItemPlaying(new DownloadItem(-1));
        // The field is set by name through reflection, so renaming it in AudioService breaks this
        // only when the test runs.
        ReflectionHelpers.setStaticField(AudioService.class, "context", null);
        AudioService.url = null;
        AudioService.title = null;
        AudioService.isPlaying = false;
        AudioService.isShowingNotification = false;
        Jzvd.CURRENT_JZVD = null;
        // Every source reports a duration of 245000 ms (shown as 4:05) and a preparation delay of
        // 0, so audio starts without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(245000, 0));
    }

    /** MainActivity, a tap on the first video of the home list, then the detail it starts. */
    VideoDetailActivity openFirstHomeVideo() {
        // The home list loads from the test server, so its rows exist only after the wait below.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView videos = main.get().findViewById(R.id.rv_videos);
        AppRun.waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() > 0);
        // A RecyclerView creates no view holders until it is measured and laid out; without this
        // the holder lookup returns null.
        layout(videos);
        videos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemRoot).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused and stopped as the system does when the detail covers it; tests later
        // restart it from this state.
        main.pause().stop();
        return detail(intent);
    }

    /** The detail for an intent, with AudioService created and bound to it the way the system does. */
    VideoDetailActivity detail(Intent intent) {
        // One AudioService per run: every detail opened by the same run binds the same service, so
        // playback state carries between them.
        if (audio == null) audio = AppRun.bindAudioService();
        VideoDetailActivity d = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        RecyclerView related = d.findViewById(R.id.rv_related);
        AppRun.waitFor(() -> related.getAdapter() != null && related.getVisibility() == View.VISIBLE);
        layout(related);
        return d;
    }

    static void layout(View view) {
        // A fixed 1080 x 1600 size; only rows that fit in this height get holders.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1600);
    }

    static View row(VideoDetailActivity d, int position) {
        RecyclerView related = d.findViewById(R.id.rv_related);
        // The list is laid out again because its rows may have changed since the last layout; a
        // position outside the laid-out rows gives a null holder and a NullPointerException.
        layout(related);
        return related.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks a view of the detail header (row 0 of the related list). */
    static void clickHeader(VideoDetailActivity d, int id) {
        row(d, 0).findViewById(id).performClick();
    }

    static void pressBack(Activity activity) {
        // Both down and up are sent: the activity tracks the back key on down and acts on it on
        // up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A touch event with a pointer for each pair of x, y. */
    static MotionEvent touch(int action, float... xy) {
        // An odd trailing value is ignored; pointer ids run 0 to n - 1 in the order given.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time equals event time, and precision is 1 in x and y; meta state, buttons, device,
        // edge flags, source and flags are all 0.
        return MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Runs the main looper task by task, handing each start of AudioService to it as it is sent. */
    boolean run(BooleanSupplier condition) {
        // A wall-clock limit of 10 s; false on timeout or interrupt.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent intent;
            // Starts are recorded, not run, so each AudioService start is taken off the queue and
            // delivered to the bound controller. The loop stops at the first start for another
            // service and leaves it queued. A start without an action is dropped.
            while ((intent = shadowOf(app).peekNextStartedService()) != null
                    && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                shadowOf(app).getNextStartedService();
                if (intent.getAction() != null) audio.withIntent(intent).startCommand(0, 1);
            }
            // Checked before each task, so the method returns as soon as the condition holds.
            if (condition.getAsBoolean()) return true;
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                try {
                    // Nothing is due on the main looper; this waits for work posted from other
                    // threads, such as server responses.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
