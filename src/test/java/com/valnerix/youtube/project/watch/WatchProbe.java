package com.valnerix.youtube.project.watch;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.activity.MainActivity;
import com.valnerix.youtube.project.activity.VideoDetailActivity;
import com.valnerix.youtube.project.service.AudioService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

@RunWith(RobolectricTestRunner.class)
public class WatchProbe {
    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    ActivityController<MainActivity> mc;
    ServiceController<AudioService> sc;

    VideoDetailActivity open() {
        mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        AppRun.waitFor(() -> {
            RecyclerView videos = main.findViewById(R.id.rv_videos);
            return videos != null && videos.getAdapter() != null && videos.getAdapter().getItemCount() > 0;
        });
        RecyclerView videos = main.findViewById(R.id.rv_videos);
        videos.measure(0, 0); videos.layout(0, 0, 1080, 600);
        videos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemRoot).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        mc.pause().stop();
        sc = Robolectric.buildService(AudioService.class).create();
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main.getApplication(), AudioService.class), sc.get().onBind(null));
        VideoDetailActivity d = Robolectric.buildActivity(VideoDetailActivity.class, next).setup().get();
        RecyclerView rv = d.findViewById(R.id.rv_related);
        AppRun.waitFor(() -> rv.getAdapter() != null);
        layout(d);
        return d;
    }

    static void layout(VideoDetailActivity d) {
        RecyclerView rv = d.findViewById(R.id.rv_related);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY)); rv.layout(0, 0, 1080, 1600);
    }

    static View header(VideoDetailActivity d) {
        RecyclerView rv = d.findViewById(R.id.rv_related);
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    VideoDetailActivity share(String text) {
        sc = Robolectric.buildService(AudioService.class).create();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), sc.get().onBind(null));
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        i.setPackage(app.getPackageName());
        System.out.println("resolves to " + app.getPackageManager().queryIntentActivities(i, 0));
        i.setComponent(new ComponentName(app, VideoDetailActivity.class));
        VideoDetailActivity d = Robolectric.buildActivity(VideoDetailActivity.class, i).setup().get();
        AppRun.waitFor(() -> ((RecyclerView) d.findViewById(R.id.rv_related)).getAdapter() != null);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " finishing " + d.isFinishing() + " next " + shadowOf(d).getNextStartedActivity());
        JzvdStd p = d.findViewById(R.id.jz_video);
        System.out.println("player " + p.url + " / " + p.title + " state " + p.state);
        return d;
    }

    @Test
    public void shared() {
        share("https://www.youtube.com/watch?v=mhRockLive1");
        share("https://youtu.be/mhFilmScore");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        share("https://youtu.be/mhFilmScore");
        VideoDetailActivity d = share("hello there");
        d.onBackPressed();
    }

    void deliver() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getAction() == null) continue;
            System.out.println("service intent " + i + " " + i.getExtras());
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) sc.withIntent(i).startCommand(0, 1);
        }
    }

    boolean run(java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        android.os.Looper main = android.os.Looper.getMainLooper();
        while (System.currentTimeMillis() < end) {
            deliver();
            if (cond.getAsBoolean()) return true;
            if (!shadowOf(main).isIdle()) shadowOf(main).runOneTask();
            else try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    void state(VideoDetailActivity d, String what) {
        android.app.NotificationManager nm = (android.app.NotificationManager) d.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        JzvdStd p = d.findViewById(R.id.jz_video);
        System.out.println(what + ": svc title=" + AudioService.title + " playing=" + AudioService.isPlaying + " notif=" + shadowOf(nm).getAllNotifications().size()
            + " seek=" + p.mSeekbar.getProgress() + "/" + p.mSeekbar.getSecondaryProgress() + "/" + p.mSeekbar.getMax() + " dur=" + p.durationTextView.getText()
            + " musicBg=" + p.mMusicModeBg.getVisibility() + " jz=" + p.state + " " + p.title
            + " playlist=" + com.valnerix.youtube.project.holder.AudioPlaylistHolder.getInstance(d).getPlaylist().size() + " uid=" + (com.valnerix.youtube.project.holder.AudioPlaylistHolder.getInstance(d).getItemPlaying() == null ? null : com.valnerix.youtube.project.holder.AudioPlaylistHolder.getInstance(d).getItemPlaying().getUid()+ com.valnerix.youtube.project.holder.AudioPlaylistHolder.getInstance(d).getItemPlaying().getTitle()));
        for (com.valnerix.youtube.project.model.DownloadItem it : com.valnerix.youtube.project.holder.AudioPlaylistHolder.getInstance(d).getPlaylist()) System.out.println("   pl " + it.getUid() + " " + it.getTitle() + " " + it.getSourceUrl());
    }

    @Test
    public void music() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200000, 0));
        VideoDetailActivity d = open();
        JzvdStd p = d.findViewById(R.id.jz_video);
        header(d).findViewById(R.id.sw_music_mode).performClick();
        deliver();
        AppRun.waitFor(() -> false);
        state(d, "music on");
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        AppRun.waitFor(() -> false);
        state(d, "after 1.5s");
        p.mPlayPauseBtn.performClick();
        AppRun.waitFor(() -> false);
        state(d, "pause");
        p.mPlayPauseBtn.performClick();
        AppRun.waitFor(() -> false);
        state(d, "resume");
        p.mNextBtn.performClick();
        run(() -> false);
        state(d, "next");
        p.mPrevBtn.performClick();
        run(() -> false);
        state(d, "prev");
        android.app.NotificationManager nm = (android.app.NotificationManager) d.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent[] open = shadowOf(n.contentIntent).getSavedIntents();
        System.out.println("notif " + n.extras.getString(android.app.Notification.EXTRA_TITLE) + " open " + java.util.Arrays.toString(open));
        layout(d);
        header(d).findViewById(R.id.sw_music_mode).performClick();
        deliver();
        AppRun.waitFor(() -> false);
        state(d, "music off");
    }

    @Test
    public void back() {
        VideoDetailActivity d = open();
        d.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        System.out.println("back: finishing " + d.isFinishing() + " next " + shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void probe() {
        VideoDetailActivity d = open();
        JzvdStd p = d.findViewById(R.id.jz_video);
        System.out.println("player " + p.url + " / " + p.title + " state " + p.state);
        header(d).findViewById(R.id.section_name).performClick();
        System.out.println(AppRun.screenText(header(d)));
        // repeat
        for (int i = 0; i < 4; i++) {
            System.out.println("repeat " + PreferenceManager.getDefaultSharedPreferences(d).getInt("pref_repeat_state", -9));
            header(d).findViewById(R.id.section_repeat).performClick();
        }
        // share
        header(d).findViewById(R.id.section_share).performClick();
        Intent share = shadowOf(d).getNextStartedActivity();
        System.out.println("share " + share + " " + share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        header(d).findViewById(R.id.section_download).performClick();
        AppRun.waitFor(() -> false);System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("fragments " + d.getSupportFragmentManager().getFragments());
        // related tap
        ((androidx.fragment.app.DialogFragment) d.getSupportFragmentManager().getFragments().get(0)).dismiss();
        AppRun.waitFor(() -> false);
        layout(d);
        RecyclerView rv = d.findViewById(R.id.rv_related);
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.itemRoot).performClick();
        AppRun.waitFor(() -> "Lofi Beats Music Mix".equals(p.title));
        System.out.println("player " + p.url + " / " + p.title + " state " + p.state);
        PreferenceManager.getDefaultSharedPreferences(d).edit().putInt("pref_repeat_state", 0).commit();
        p.onAutoCompletion();
        AppRun.waitFor(() -> !"Lofi Beats Music Mix".equals(p.title));
        System.out.println("player " + p.url + " / " + p.title + " state " + p.state);
        PreferenceManager.getDefaultSharedPreferences(d).edit().putInt("pref_repeat_state", 1).commit();
        p.onAutoCompletion();
        AppRun.waitFor(() -> p.state == Jzvd.STATE_PLAYING);
        System.out.println("player " + p.url + " / " + p.title + " state " + p.state);
        layout(d);
        header(d).findViewById(R.id.detail_uploader_root_layout).performClick();
        Intent back = shadowOf(d).getNextStartedActivity();
        System.out.println("uploader -> " + back + " finishing " + d.isFinishing());
        mc.newIntent(back).restart().start().resume();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        AppRun.waitFor(() -> false);
        System.out.println(AppRun.screenText(mc.get().getWindow().getDecorView()));
    }
}
