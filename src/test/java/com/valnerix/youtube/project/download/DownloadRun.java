package com.valnerix.youtube.project.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.holder.VideoHistoryHolder;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.service.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The device the downloads run on, and what the download jobs leave on the screen and the disk. */
final class DownloadRun {

    /**
     * Its id also names the media folder on the test server, as in DownloadsTabTest's media URL,
     * so links and copied files refer to the same video.
     */
    static final String JAZZ = "https://www.youtube.com/watch?v=mhJazzNight";
    /**
     * Local copies of the served media; tests compare downloaded file lengths against these.
     */
    static final File MEDIA = new File("stubs/data/youtube/media");

    private DownloadRun() {
    }

    /** Storage granted and free, overlays allowed, FileDownloader's (separate-process) service bindable; nothing left from before. */
    static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.grantStorage();
        // Both the default download folder and the external storage root report 1<<19 of 1<<20
        // blocks free.
        for (String disk : new String[]{Constant.def_location_download, Environment.getExternalStorageDirectory().getPath()})
            ShadowStatFs.registerStats(disk, 1 << 20, 1 << 19, 1 << 19);
        ShadowSettings.setCanDrawOverlays(true);
        // FileDownloader.getImpl() is a singleton, so a connection made by an earlier test is kept
        // instead of bound again.
        if (!FileDownloader.getImpl().isServiceConnected()) {
            Intent bind = new Intent(app, SeparateProcessService.class);
            // Robolectric does not bind services by itself; this registers the real service's
            // binder for the intent so the bind connects.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    Robolectric.setupService(SeparateProcessService.class).onBind(bind));
        }
        // Rows, history and files left from an earlier test would show up in lists and would make
        // latest() return the wrong row.
        for (DownloadItem item : rows())
            SQLite.getInstance(app).deleteDownloadItem(item.getUid());
        VideoHistoryHolder.getInstance(app).getVideos().clear();
        Helper.getInstance(app).deleteRecursive(new File(Constant.def_location_download, "letvid"));
        return app;
    }

    /** Waits while time passes on the main looper (FileDownloader hands its callbacks on with a delay). */
    static boolean await(BooleanSupplier condition) {
        return AppRun.waitFor(() -> {
            // Without idling, delayed callbacks stay queued on the paused looper and the condition
            // never changes; each poll lets 50 ms pass.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    static List<DownloadItem> rows() {
        return SQLite.getInstance(RuntimeEnvironment.getApplication()).getDownloadItemList();
    }

    /** The row inserted last. */
    static DownloadItem latest() {
        // Throws NoSuchElementException when the table is empty.
        return rows().stream().max(Comparator.comparingInt(DownloadItem::getUid)).get();
    }

    static DownloadItem row(int uid) {
        return SQLite.getInstance(RuntimeEnvironment.getApplication()).getDownloadItemByUid(uid);
    }

    static boolean downloaded(DownloadItem item) {
        // Re-reads the row on each poll because the passed item is a snapshot. False when waitFor
        // gives up.
        return await(() -> row(item.getUid()).getStatus().equals("downloaded"));
    }

    /** The statuses given to rows so far, in order (SQLite logs each). */
    static List<String> statuses() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("SQLite")) {
            // Only successful updates count; the logged status runs straight into "result" with no
            // separator.
            Matcher m = Pattern.compile("setStatusDownloadItem: (\\w+)result: true").matcher(log.msg);
            if (m.find()) out.add(m.group(1));
        }
        return out;
    }

    /** The next started service with this action (others started meanwhile are passed over). */
    static Intent started(String action) {
        // Consumes the queue, so services passed over here are gone for later calls. Null once the
        // queue is empty.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (action.equals(i.getAction())) return i;
        return null;
    }

    static DownloadService run(Intent intent) {
        // onCreate and onStartCommand (flags 0, startId 1) run before this returns.
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
    }

    static void layout(View view) {
        // Rows beyond the 1920 px laid out get no view holder, so item() finds nothing for them.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /** The download dialog's sheet once each listed stream shows its size. */
    static View sheet(FragmentActivity activity) {
        // The dialog fragment and its Dialog appear at different times; both must exist before the
        // window is read.
        await(() -> AppRun.downloadDialog(activity) != null && AppRun.downloadDialog(activity).getDialog() != null);
        View sheet = AppRun.downloadDialog(activity).getDialog().getWindow().getDecorView();
        String calculating = activity.getString(R.string.txt_calculate);
        // Both lists are joined into one string so a single check covers any row still showing the
        // placeholder.
        await(() -> !texts(sheet, R.id.rv_audios).isEmpty() && !(texts(sheet, R.id.rv_videos).toString()
                + texts(sheet, R.id.rv_audios)).contains(calculating));
        return sheet;
    }

    /** The shown texts of each row of a list, joined by " ". */
    static List<String> texts(View root, int listId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) root.findViewById(listId)).getAdapter().getItemCount(); i++)
            out.add(rowText(item(root, listId, i)));
        return out;
    }

    static String rowText(View row) {
        // Each line of a row becomes one word group, e.g. "MP4\n 360 \n33.2 KB" gives "MP4 360
        // 33.2 KB".
        return String.join(" ", AppRun.screenText(row).trim().split("\\s*\n\\s*"));
    }

    static View item(View root, int listId, int position) {
        // Lays out first so the holder exists; a position outside the laid-out rows throws a
        // NullPointerException.
        layout(root);
        return ((RecyclerView) root.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** ffprobe's "codec,type" of each stream of a file. */
    static String probe(File file) throws Exception {
        // Needs ffprobe on the PATH. Prints one "codec,type" line per stream, e.g. "h264,video"
        // then "aac,audio".
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,codec_type",
                "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
        // Output is read before waitFor so a full pipe cannot stall the process.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out.replace('\n', ' ');
    }
}
