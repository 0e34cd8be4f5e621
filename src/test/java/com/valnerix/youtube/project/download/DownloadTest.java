package com.valnerix.youtube.project.download;

import static com.valnerix.youtube.project.AppRun.downloadDialog;
import static com.valnerix.youtube.project.AppRun.find;
import static com.valnerix.youtube.project.AppRun.text;
import static com.valnerix.youtube.project.download.DownloadRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.activity.MainActivity;
import com.valnerix.youtube.project.activity.ReceiveActivity;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.dialog.DownloadDialog;
import com.valnerix.youtube.project.holder.VideoHistoryHolder;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.model.VideoHistoryModel;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.newpipe_util.ExtractorHelper;
import com.valnerix.youtube.project.service.DownloadService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The download flow from a shared link or the main list, through the dialog and DownloadService,
 * to the rows and files it leaves; AppRun.server() serves the stream info and media.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Files are named from it: TITLE + "(resolution)" + extension.
     */
    private static final String TITLE = "Late Night Jazz Music Live";
    private Application app;

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    @Before
    public void device() {
        app = DownloadRun.device();
    }

    private ReceiveActivity shared(String text) {
        // The same intent the system share sheet sends for plain text.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        return Robolectric.buildActivity(ReceiveActivity.class, send).setup().get();
    }

    /** Chooses a stream in the download dialog and presses Download; the row it inserted. */
    private DownloadItem choose(FragmentActivity activity, int listId, int position) {
        View sheet = sheet(activity);
        item(sheet, listId, position).performClick();
        sheet.findViewById(R.id.btn_download).performClick();
        // Relies on the Download click inserting its row before it returns.
        return latest();
    }

    private DownloadItem download(int listId, int position) {
        DownloadItem item = choose(shared(JAZZ), listId, position);
        // The dialog only asks for the service; Robolectric records the request, so the test
        // builds the service from that intent.
        run(started(Constant.download_service_action_start_download));
        assertTrue(downloaded(item));
        // Re-read, since the row was read before the download ran.
        return row(item.getUid());
    }

    @Test
    public void dialogFromAListItemInsertsTheChosenStreamAndStartsTheService() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView videos = main.findViewById(R.id.rv_videos);
        // The main list fills from the server asynchronously.
        assertTrue(AppRun.waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() > 0));
        item(videos, R.id.rv_videos, 0).findViewById(R.id.ic_action_2).performClick();

        View sheet = sheet(main);
        assertEquals(TITLE, text(sheet, R.id.title));
        // The order is ascending by resolution. The 720 MP4 is video-only, which is why its size
        // is smaller than the 360 one.
        assertEquals(List.of("MP4 360 33.2 KB", "HD MP4 720 14.1 KB", "HD WEBM 720 19.9 KB"), texts(sheet, R.id.rv_videos));
        assertEquals(List.of("MP3 128 18.8 KB", "MP3 128 16.8 KB"), texts(sheet, R.id.rv_audios));
        item(sheet, R.id.rv_videos, 1).performClick();
        assertEquals(TITLE, text(sheet, R.id.txt_file_name));
        assertEquals("720 / MP4", text(sheet, R.id.txt_resolution));
        assertEquals(Constant.def_location_videos, text(sheet, R.id.txt_download_path));

        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        assertTrue(movies.mkdirs());
        sheet.findViewById(R.id.btn_change).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView folders = find(chooser.getWindow().getDecorView(), ListView.class);
        int movie = ((ArrayAdapter<String>) folders.getAdapter()).getPosition("Movies");
        // Picks the "Movies" folder by its adapter position, then confirms.
        folders.performItemClick(null, movie, movie);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(movies.getPath(), text(sheet, R.id.txt_download_path));

        sheet.findViewById(R.id.btn_download).performClick();
        assertEquals(1, rows().size());
        DownloadItem item = rows().get(0);
        // Joined as title + mime + status + location, e.g. TITLE + "(720).mp4 loading " + the
        // Movies path.
        assertEquals(TITLE + "(720).mp4 loading " + movies, item.getTitle() + item.getMime() + " " + item.getStatus() + " " + item.getLocation());
        // The 720 stream has no audio of its own, so the row also carries a separate audio stream
        // link.
        assertTrue(item.getUrl().contains("/video_only.mp4?expire=") && item.getAudioStream().contains("/audio.m4a?expire="));
        assertNotNull(started(Constant.download_service_action_start_download));
        ShadowLooper.idleMainLooper();
        assertNull(downloadDialog(main));
    }

    @Test
    public void existingFileOrRunningTempShowsItsToastAndStartsNothing() throws Exception {
        View sheet = sheet(shared(JAZZ));
        File file = new File(Constant.def_location_videos, TITLE + "(360).mp4");
        // A finished file with the target name exists, so Download gives toast_exists.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        item(sheet, R.id.rv_videos, 0).performClick();
        sheet.findViewById(R.id.btn_download).performClick();
        assertEquals(app.getString(R.string.toast_exists), ShadowToast.getTextOfLatestToast());

        // A .temp file under the same name counts as a running download; the toast changes, but
        // still no row is inserted and no service is started.
        assertTrue(file.renameTo(new File(file.getPath() + ".temp")));
        sheet.findViewById(R.id.btn_download).performClick();
        assertEquals(app.getString(R.string.toast_downloading), ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
        assertNull(started(Constant.download_service_action_start_download));
    }

    @Test
    public void streamListKeepsWebmOnlyAt720pAnd2KUpSortedByResolutionAndDropsUnknownSizes() {
        String piano = "https://www.youtube.com/watch?v=mhPianoCalm";
        StreamInfo info = ExtractorHelper.getStreamInfo(0, piano).blockingGet();
        List<VideoStream> streams = info.getVideoOnlyStreams();
        // The piano info lists an MP4 then a WEBM video-only stream; their links are reused so the
        // added streams have known sizes.
        String mp4 = streams.get(0).url, webm = streams.get(1).url;
        // WEBM is kept only at 720p (60p shown as "720 60f"), 1440p ("2K") and 2160p ("4K"); the
        // 480p and 1080p WEBM streams are dropped.
        for (String resolution : new String[]{"2160p", "1080p", "1440p", "480p", "720p60"})
            streams.add(new VideoStream(webm, MediaFormat.WEBM, resolution, true));
        streams.add(new VideoStream(mp4, MediaFormat.MPEG_4, "240p", true));
        // Port 1 cannot be reached, so this stream never gets a size and must not be listed.
        streams.add(new VideoStream("http://127.0.0.1:1/unknown.mp4", MediaFormat.MPEG_4, "1080p", true));
        // Placed in the history holder so the dialog is expected to show this edited info rather
        // than a fresh extraction.
        VideoHistoryHolder.getInstance(app).addStreamInfo(new VideoHistoryModel(piano, info.getName(), info));

        assertEquals(List.of("MP4 240 14.1 KB", "MP4 360 33.2 KB", "HD MP4 720 14.1 KB", "HD WEBM 720 19.9 KB",
                "HD WEBM 720 60f 19.9 KB", "2K WEBM 19.9 KB", "4K WEBM 19.9 KB"), texts(sheet(shared(piano)), R.id.rv_videos));
    }

    @Test
    public void videoOnlyStreamIsFollowedByItsAudioStreamAndMerged() throws Exception {
        DownloadItem item = download(R.id.rv_videos, 1);
        // One entry per logged status change, so the repeated audio stream status appears twice.
        assertEquals(List.of("downloading_video", "downloading_audio_stream", "downloading_audio_stream", "merging", "downloaded"),
                statuses());
        assertTrue(item.isMerged());
        // The separate audio goes to the hidden audios folder under the video's name with .m4a,
        // byte for byte as served.
        assertEquals(new File(MEDIA, "audio.m4a").length(), new File(Constant.def_location_hidden_audios, TITLE + "(720).m4a").length());
        assertEquals("h264,video aac,audio", probe(new File(Constant.def_location_videos, TITLE + "(720).mp4")));
        List<String> broadcasts = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) broadcasts.add(i.getAction());
        assertTrue(broadcasts.toString(), broadcasts.containsAll(List.of("refresh", "download", "ffmpeg")));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification id is the row's uid.
        assertEquals("Complete!", shadowOf(notifications).getNotification(item.getUid()).extras.getString("android.title"));
    }

    @Test
    public void completedMuxedVideoIsDoneAndAudioStreamIsConvertedToMp3() throws Exception {
        // Position 0 is the 360 stream with audio included, so nothing follows the video download,
        // yet the row is still marked merged.
        DownloadItem video = download(R.id.rv_videos, 0);
        assertEquals(List.of("downloading_video", "downloaded"), statuses());
        assertTrue(video.isMerged());
        assertEquals(new File(MEDIA, "video.mp4").length(), new File(Constant.def_location_videos, TITLE + "(360).mp4").length());

        // Cleared so statuses() shows only the audio download.
        ShadowLog.reset();
        DownloadItem audio = download(R.id.rv_audios, 0);
        assertEquals(List.of("downloading_audio", "converting", "downloaded"), statuses());
        assertEquals(".mp3", audio.getMime());
        assertEquals("mp3,audio", probe(new File(Constant.def_location_audios, TITLE + "(128).mp3")));
        // The .m4a is removed once it has been converted to .mp3.
        assertFalse(new File(Constant.def_location_audios, TITLE + "(128).m4a").exists());
    }

    @Test
    public void expiredStreamLinkIsRefreshedAndTheDownloadRestarts() throws Exception {
        DownloadItem item = choose(shared(JAZZ), R.id.rv_videos, 1);
        // expire=1 is one second after the epoch, so the link is already expired and the service
        // must fetch a new one.
        item.setUrl(item.getUrl().replaceAll("expire=\\d+", "expire=1"));
        SQLite.getInstance(app).updateDownloadItem(item);

        run(started(Constant.download_service_action_start_download));
        assertTrue(downloaded(item));
        // A current expiry time has at least 5 digits, unlike the 1 set above.
        assertTrue(row(item.getUid()).getUrl().matches(".*/video_only.mp4\\?expire=\\d{5,}"));
        assertTrue(row(item.getUid()).isMerged());
        assertEquals("h264,video aac,audio", probe(new File(Constant.def_location_videos, TITLE + "(720).mp4")));
    }

    @Test
    public void sharedLinkOpensTheDialogAndFinishesWhenItCloses() {
        List<String> targets = new ArrayList<>();
        for (ResolveInfo target : app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/plain"), 0))
            targets.add(target.activityInfo.name.replaceAll(".*\\.", "") + " " + target.loadLabel(app.getPackageManager()));
        // Sorted because the package manager's order is not fixed.
        targets.sort(null);
        assertEquals(List.of("ReceiveActivity Download", "VideoDetailActivity LetVid"), targets);
        // The link is found inside surrounding text.
        ReceiveActivity activity = shared("Watch this: " + JAZZ);
        View sheet = sheet(activity);
        assertEquals(TITLE, text(sheet, R.id.title));
        sheet.findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotatedSharedLinkKeepsOneDialogThatStillFinishesTheActivity() {
        ActivityController<ReceiveActivity> receive = Robolectric.buildActivity(ReceiveActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, JAZZ)).setup();
        sheet(receive.get());
        // recreate() stands in for a rotation. The restored dialog must be the only one, and
        // cancelling it must still finish the new activity.
        ReceiveActivity rotated = receive.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, rotated.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DownloadDialog).count());
        sheet(rotated).findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(rotated.isFinishing());
    }

    @Test
    public void oneAudioStreamIsListedAndARecycledRowWaitsForItsOwnSize() {
        StreamInfo info = ExtractorHelper.getStreamInfo(0, JAZZ).blockingGet();
        // Leaves one audio stream.
        info.getAudioStreams().remove(1);
        VideoHistoryHolder.getInstance(app).addStreamInfo(new VideoHistoryModel(JAZZ, TITLE, info));
        View sheet = sheet(shared(JAZZ));
        assertEquals(List.of("MP3 128 18.8 KB"), texts(sheet, R.id.rv_audios));

        RecyclerView videos = sheet.findViewById(R.id.rv_videos);
        // A holder made outside the list, so the same holder can be bound to two positions in
        // turn.
        RecyclerView.ViewHolder row = videos.getAdapter().createViewHolder(videos, 0);
        videos.getAdapter().bindViewHolder(row, 0);
        assertTrue(await(() -> rowText(row.itemView).equals("MP4 360 33.2 KB")));
        videos.getAdapter().bindViewHolder(row, 1);
        // Rebound to position 1, it shows the placeholder rather than the size from position 0
        // until its own size arrives.
        assertEquals("HD MP4 720 " + app.getString(R.string.txt_calculate), rowText(row.itemView));
        assertTrue(await(() -> rowText(row.itemView).equals("HD MP4 720 14.1 KB")));
    }

    @Test
    public void copiedYouTubeLinkShowsTheBubbleThatOpensTheDialog() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Lets delayed start-up work run, including the request for the clipboard service.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        DownloadService service = run(started(Constant.download_service_action_start_clipboard));
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);

        List<View> shown = new ArrayList<>(windows.getViews());
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "just some words"));
        // Text with no YouTube link adds no window.
        assertEquals(shown, windows.getViews());
        clipboard.setPrimaryClip(ClipData.newPlainText("text", JAZZ));
        ShadowLooper.idleMainLooper();
        assertEquals(shown.size() + 1, windows.getViews().size());
        windows.getViews().get(shown.size()).findViewById(R.id.root).performClick();
        Intent receive = shadowOf(app).getNextStartedActivity();
        assertEquals(ReceiveActivity.class.getName(), receive.getComponent().getClassName());
        assertEquals(JAZZ, receive.getStringExtra(Intent.EXTRA_TEXT));
        // The click opens ReceiveActivity with the link and removes the bubble.
        assertEquals(shown, windows.getViews());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constant.pref_clipboard_is_enable, false).apply();
        // Gives the changed preference time to take effect before the next copy.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "https://youtu.be/mhJazzNight"));
        assertEquals(shown, windows.getViews());
    }

    @Test
    public void sizesAndSpeedsAreShortened() {
        Helper helper = Helper.getInstance(app);
        // Sizes are in bytes and speeds in KB/s: 14457 / 1024 ≈ 14.1 KB, 1572864 = 1.5 × 1048576
        // gives 1.5 MB, and 2560 / 1024 = 2.5 MB/s.
        assertEquals(List.of("0 B", "900 B", "14.1 KB", "1.5 MB", "512 KB/s", "2.5 MB/s"), List.of(helper.getFileSize(0),
                helper.getFileSize(900), helper.getFileSize(14457), helper.getFileSize(1572864), helper.getShortSpeed(512),
                helper.getShortSpeed(2560)));
    }
}
