package com.valnerix.youtube.project.download;

import static com.valnerix.youtube.project.AppRun.find;
import static com.valnerix.youtube.project.download.DownloadRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.activity.MainActivity;
import com.valnerix.youtube.project.activity.ReceiveActivity;
import com.valnerix.youtube.project.activity.VideoDetailActivity;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.service.AudioService;
import com.valnerix.youtube.project.util.Event;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The downloads tab over rows inserted straight into SQLite, with their media copied to where each
 * status keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTabTest {

    private Application app;
    private SQLite db;
    private String media;

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    @Before
    public void device() {
        app = DownloadRun.device();
        db = SQLite.getInstance(app);
        // Expiry set one hour ahead in epoch seconds, so the links count as fresh; %s takes a
        // media file name such as "audio.m4a".
        media = AppRun.server().getBaseUrl() + "/media/mhJazzNight/%s?expire=" + (System.currentTimeMillis() / 1000 + 3600);
    }

    /** A download row (type 2, or 1 for an .m4a) with the given media files copied where that status has them. */
    private DownloadItem made(String title, String status, String... files) throws Exception {
        // A title ending in "(128)" marks an audio-only row.
        boolean audio = title.endsWith("(128)");
        // An audio row has no separate audio stream link. The 3 shows as "0:03" in the row.
        db.insertDownloadItem(audio ? null : String.format(media, "audio.m4a"), String.format(media, audio ? "audio.m4a" : "video_only.mp4"),
                audio ? ".m4a" : ".mp4", audio ? 1 : 2, JAZZ, title, 3, null,
                audio ? Constant.def_location_audios : Constant.def_location_videos, status);
        for (String file : files) {
            // A video row's .m4a goes to the hidden audios folder; everything else goes to the
            // row's location. The name keeps everything from the first '.', e.g.
            // "video_only.mp4.temp" becomes "Jazz(360).mp4.temp".
            File to = new File(audio || !file.contains(".m4a") ? latest().getLocation() : Constant.def_location_hidden_audios,
                    title + file.substring(file.indexOf('.')));
            to.getParentFile().mkdirs();
            // A .temp file is copied from the complete media file.
            Files.copy(new File(MEDIA, file.replace(".temp", "")).toPath(), to.toPath());
        }
        return latest();
    }

    private View downloadsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.action_download);
        // Lets the tab switch's fragment transaction complete.
        ShadowLooper.idleMainLooper();
        // The root view, so item() lays out the whole screen.
        return main.findViewById(R.id.rv_downloads).getRootView();
    }

    private View rowView(View tab, DownloadItem item) {
        // Assumes the tab lists rows in the same order as rows().
        List<DownloadItem> list = rows();
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).getUid() == item.getUid()) return item(tab, R.id.rv_downloads, i);
        return null;
    }

    /** Clicks the row's status button; the status it leaves. */
    private String clickStatus(View tab, DownloadItem item) {
        rowView(tab, item).findViewById(R.id.ic_action_2).performClick();
        return row(item.getUid()).getStatus();
    }

    /** Opens the row's menu and chooses an item; false when that item is disabled. */
    private boolean menu(View tab, DownloadItem item, int itemId) {
        rowView(tab, item).findViewById(R.id.ic_action).performClick();
        // The row menu is shown as a PopupWindow holding a ListView.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem menuItem = (MenuItem) list.getAdapter().getItem(i);
            if (menuItem.getItemId() != itemId) continue;
            list.performItemClick(null, i, i);
            // Dismissed so the next call reads a fresh popup.
            popup.dismiss();
            ShadowLooper.idleMainLooper();
            // A disabled item is expected to do nothing when clicked; its enabled state is what
            // reports that.
            return menuItem.isEnabled();
        }
        throw new AssertionError("no menu item " + itemId);
    }

    @Test
    public void tabListsRowsOpensAFinishedOneAndPausesAndResumesARunningOne() throws Exception {
        DownloadItem done = made("Jazz(720)", "downloaded", "video.mp4", "audio.m4a");
        // Marks the row as merged, so it counts as a finished video.
        db.setIsMergedDownloadItem(done.getUid(), true);
        DownloadItem running = made("Jazz(360)", "downloading_video", "video_only.mp4.temp");
        View tab = downloadsTab();
        assertEquals(View.GONE, tab.findViewById(R.id.empty_image).getVisibility());
        // A running row with nothing transferred yet shows 0 KB/s and unknown sizes as "??/??".
        assertEquals("0:03 Jazz(360) 0 KB/s ??/?? Downloading video More", rowText(rowView(tab, running)));
        assertEquals("0:03 Jazz(720) 33.2 KB Video More", rowText(rowView(tab, done)));

        rowView(tab, running).performClick();
        assertEquals(app.getString(R.string.toast_not_ready), ShadowToast.getTextOfLatestToast());
        rowView(tab, done).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(JAZZ, detail.getStringExtra("source_url"));

        // The status button toggles: the first click pauses and the second resumes as "loading",
        // asking the service to continue this uid.
        assertEquals("paused", clickStatus(tab, running));
        assertEquals("0:03 Jazz(360) Paused More", rowText(rowView(tab, running)));
        assertEquals("loading", clickStatus(tab, running));
        Intent resume = started(Constant.download_service_action_resume);
        assertEquals(running.getUid(), resume.getIntExtra("uid", 0));

        List<String> shown = new ArrayList<>();
        // Captures the row text at every progress broadcast, because these states have passed by
        // the time the download ends.
        BroadcastReceiver screen = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(rowText(rowView(tab, running)));
            }
        };
        app.registerReceiver(screen, new IntentFilter("download"));
        app.registerReceiver(screen, new IntentFilter("ffmpeg"));
        run(resume);
        assertTrue(downloaded(running));
        // 4 KB of 14.1 KB matches a state partway through the download.
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("0:03 Jazz\\(360\\) \\d+ KB/s 4 KB/14.1 KB Downloading video More")));
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("0:03 Jazz\\(360\\) \\d+% Merging More")));
        assertEquals("0:03 Jazz(360) 33.2 KB Video More", rowText(rowView(tab, running)));
    }

    @Test
    public void statusButtonPausesTheAudioStreamAndCancelsAndRestartsMergingAndConverting() throws Exception {
        DownloadItem audio = made("Blues(720)", "downloading_audio_stream", "video_only.mp4");
        DownloadItem merge = made("Rock(720)", "merging", "video_only.mp4", "audio.m4a");
        DownloadItem convert = made("Jazz(128)", "converting", "audio.m4a");
        View tab = downloadsTab();

        // The first click pauses, cancels or stops each step; the second click restarts it through
        // the service action run just after.
        assertEquals("paused_audio_stream", clickStatus(tab, audio));
        assertEquals("loading", clickStatus(tab, audio));
        run(started(Constant.download_service_action_resume_audio_stream));
        assertEquals("cancel_merging", clickStatus(tab, merge));
        assertEquals("merging", clickStatus(tab, merge));
        run(started(Constant.download_service_action_start_merging));
        assertEquals("cancel_converting", clickStatus(tab, convert));
        assertEquals("converting", clickStatus(tab, convert));
        run(started(Constant.download_service_action_start_converting));

        assertTrue(downloaded(audio) && downloaded(merge) && downloaded(convert) && row(merge.getUid()).isMerged());
        assertEquals("h264,video aac,audio", probe(new File(Constant.def_location_videos, "Blues(720).mp4")));
        assertEquals("h264,video aac,audio", probe(new File(Constant.def_location_videos, "Rock(720).mp4")));
        assertEquals(".mp3", row(convert.getUid()).getMime());
        assertEquals("mp3,audio", probe(new File(Constant.def_location_audios, "Jazz(128).mp3")));
    }

    @Test
    public void menuPlaysAsMusicConvertsToAudioOpensAnotherResolutionAndShowsTheLocation() throws Exception {
        DownloadItem done = made("Jazz(720)", "downloaded", "video.mp4", "audio.m4a");
        DownloadItem running = made("Jazz(360)", "downloading_video", "video_only.mp4.temp");
        View tab = downloadsTab();
        File file = new File(Constant.def_location_videos, "Jazz(720).mp4");

        // Disabled for a row that is still downloading.
        assertFalse(menu(tab, running, R.id.action_play_as_music));
        assertTrue(menu(tab, done, R.id.action_play_as_music));
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(file.getPath(), play.getStringExtra("url"));
        // ShadowMediaPlayer needs info for a data source before it can prepare it: 3000 ms long,
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ServiceController<AudioService> music = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
        assertTrue(await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "action_audio".equals(i.getAction())
                && i.getSerializableExtra("command") == Event.MP_PREPARED)));
        // Stops playback so the service does not keep running into later steps.
        music.withIntent(new Intent(app, AudioService.class).putExtra("command", Event.MP_STOP)).startCommand(0, 2);

        assertTrue(menu(tab, done, R.id.action_convert_to_audio));
        // Conversion runs with delays; 4 seconds lets it finish and insert the new row.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        DownloadItem mp3 = latest();
        assertEquals("Jazz(720).mp3 downloaded " + Constant.def_location_audios, mp3.getTitle() + mp3.getMime() + " "
                + mp3.getStatus() + " " + mp3.getLocation());
        // The new .mp3 has the byte length of the row's hidden .m4a.
        assertEquals(new File(MEDIA, "audio.m4a").length(), new File(Constant.def_location_audios, "Jazz(720).mp3").length());

        assertTrue(menu(tab, done, R.id.action_download_another_resolution));
        Intent another = shadowOf(app).getNextStartedActivity();
        assertEquals(ReceiveActivity.class.getName(), another.getComponent().getClassName());
        assertEquals(JAZZ, another.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(menu(tab, done, R.id.action_location));
        assertEquals(Constant.def_location_videos, ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void deleteRemovesAFinishedRowWithItsFilesAndCancelsARunningOneWithItsTempFiles() throws Exception {
        DownloadItem done = made("Jazz(720)", "downloaded", "video.mp4", "audio.m4a");
        DownloadItem running = made("Jazz(360)", "downloading_audio_stream", "video_only.mp4.temp", "audio.m4a.temp");
        View tab = downloadsTab();

        assertTrue(menu(tab, done, R.id.action_delete));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.toast_deleted_successfully), ShadowToast.getTextOfLatestToast());
        // Only the running row remains, so the tab's empty image stays hidden.
        assertEquals(running.getUid(), rows().get(0).getUid());
        assertFalse(new File(Constant.def_location_videos, "Jazz(720).mp4").exists());
        assertFalse(new File(Constant.def_location_hidden_audios, "Jazz(720).m4a").exists());
        assertEquals(View.GONE, tab.findViewById(R.id.empty_image).getVisibility());

        assertTrue(menu(tab, running, R.id.action_delete));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Cancelling a running row gives a different toast from deleting a finished one; its temp
        // files are removed too.
        assertEquals(app.getString(R.string.toast_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
        assertFalse(new File(Constant.def_location_videos, "Jazz(360).mp4.temp").exists());
        assertFalse(new File(Constant.def_location_hidden_audios, "Jazz(360).m4a.temp").exists());
        // The empty image shows once no rows are left.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_image).getVisibility());
    }
}
