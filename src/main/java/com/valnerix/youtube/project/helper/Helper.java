package com.valnerix.youtube.project.helper;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.listener.FFMpegListener;
import com.valnerix.youtube.project.listener.RefreshUrlListener;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.newpipe_util.ExtractorHelper;
import com.valnerix.youtube.project.newpipe_util.Localization;
import com.valnerix.youtube.project.service.DownloadService;

import org.schabi.newpipe.extractor.stream.Stream;
import org.schabi.newpipe.extractor.stream.VideoStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Holds app-wide helpers, plus the state of the current ffmpeg merge and conversion runs.
 */
public class Helper {
    private static final String TAG = "Helper";
    private static Helper instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps an ffmpeg execution id to its item and duration so the shared statistics callback can
     * route progress. It is read from ffmpeg callbacks and changed on other threads, hence
     * concurrent.
     */
    private final Map<Long, Execution> executions = new ConcurrentHashMap<>();
    /**
     * Only the latest merge and convert ids are kept, so a cancel affects only the most recent run
     * of each kind.
     */
    private long mergeExecutionId = -1;
    private long convertExecutionId = -1;
    private PowerManager.WakeLock wakeLock;

    public Helper(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context so the singleton never holds an activity. The first caller
     * creates the instance.
     */
    public static synchronized Helper getInstance(Context context) {
        if (instance == null)
            instance = new Helper(context.getApplicationContext());
        return instance;
    }

    // ********* Permissions **********

    public static boolean isReadWritePermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void sendStoragePermissionRequest(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * @return true while the permission can still be requested, false once the user has
     * denied it for good ("don't ask again") and only the app settings can enable it.
     */
    public static boolean canRequestPermissionAgain(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Starts the download service only when both storage permissions are held; otherwise it asks
     * for them with the start-download request code.
     */
    public static void checkPermissionsForStartDownService(Activity activity) {
        if (activity == null)
            return;
        if (isReadWritePermissionGranted(activity)) {
            Intent intent = new Intent(activity, DownloadService.class);
            intent.setAction(Constant.download_service_action_start_download);
            activity.startService(intent);
        } else {
            sendStoragePermissionRequest(activity, Constant.REQUEST_CODE_START_DOWNLOAD_SERVICE);
        }
    }

    // ********* Static utilities **********

    public static String getSharedVideoText(String url) {
        return url + "\n\nShared from LetVid";
    }

    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;
        // Matches running services by fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public static String makeShortTimeString(Context context, long millis) {
        // Whole seconds, truncated: 125999 ms becomes 125 s.
        return Localization.getDurationString(millis / 1000);
    }

    /**
     * Fetches the stream info again and gives the item fresh links to the same streams.
     */
    public static void refreshItem(int serviceId, DownloadItem item, RefreshUrlListener listener) {
        ExtractorHelper.getStreamInfo(serviceId, item.getSourceUrl())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(streamInfo -> {
                    String audioStream = item.getAudioStream();
                    // Audio items match against audio streams, items without a separate audio
                    // stream against muxed video streams, and the rest against video-only streams
                    // plus an audio stream.
                    if (item.getType() == Constant.type_audio) {
                        item.setUrl(findUrl(item.getUrl(), new ArrayList<>(streamInfo.getAudioStreams()), item.getMime()));
                    } else if (audioStream.equals("null")) {
                        item.setUrl(findUrl(item.getUrl(), new ArrayList<>(streamInfo.getVideoStreams()), item.getMime()));
                    } else {
                        // a video-only stream downloaded with a separate audio stream
                        item.setUrl(findUrl(item.getUrl(), new ArrayList<>(streamInfo.getVideoOnlyStreams()), item.getMime()));
                        // The separate audio follows the container: mp4 video takes m4a audio,
                        // anything else takes webm.
                        item.setAudioStream(findUrl(audioStream, new ArrayList<>(streamInfo.getAudioStreams()),
                                item.getMime().equals(Constant.mime_type_mp4) ? Constant.mime_type_m4a : Constant.mime_type_webm));
                    }
                    listener.onRefreshed(item);
                }, error -> Log.e(TAG, "refreshItem: " + error.getMessage()));
    }

    // the same stream is the one with the same itag, else the same address path, else the same format
    private static String findUrl(String oldUrl, List<Stream> streams, String mime) {
        // Matching stops at the first hit, in this priority: same itag if the old link has one,
        // otherwise the same path.
        Uri old = Uri.parse(oldUrl);
        String itag = old.getQueryParameter("itag");
        for (Stream stream : streams) {
            Uri uri = Uri.parse(stream.url);
            // When the old link has an itag, paths are never compared.
            if (itag != null ? itag.equals(uri.getQueryParameter("itag"))
                    : String.valueOf(old.getPath()).equals(uri.getPath()))
                return stream.url;
        }
        for (Stream stream : streams) {
            // Fallback: the first stream whose suffix, with a dot added, equals mime. For example,
            // suffix "m4a" matches ".m4a".
            if (("." + stream.getFormat().suffix).equals(mime))
                return stream.url;
        }
        // With no match, the old link is kept unchanged.
        return oldUrl;
    }

    /**
     * Sorts ascending by the number before the first "p": "720p60" gives 720 and "1080p" gives
     * 1080. A resolution without a leading number throws NumberFormatException.
     */
    public static class SortByResolution implements Comparator<VideoStream> {
        @Override
        public int compare(VideoStream a, VideoStream b) {
            return Integer.compare(resolution(a), resolution(b));
        }

        private static int resolution(VideoStream stream) {
            return Integer.parseInt(stream.getResolution().split("p")[0]);
        }
    }

    // ********* Keyboard, network, apps **********

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public boolean isNetworkReady() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isAppExisted(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void goToAppInPlayMarketURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void animDown(View view) {
        view.animate().scaleX(0.93f).scaleY(0.93f).setDuration(100).start();
    }

    public void animUp(View view) {
        view.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
    }

    public void startWakeLock() {
        // One wake lock is created lazily and reused.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "letvid:cache");
        }
        // Acquires only when not held. Acquires are counted by default, so this keeps one release
        // in stopWakeLock enough.
        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

    public void stopWakeLock() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    // ********* Sizes and files **********

    public String getFileSize(long size) {
        if (size <= 0)
            return "0 B";
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The group is the whole power of 1024, capped at TB. For example, 1,572,864 gives group
        // 2, shown as "1.5 MB".
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /**
     * @param speed download speed in KB/s
     */
    public String getShortSpeed(long speed) {
        // Input is in KB/s. Below 1024 it shows whole KB/s; 1536 shows "1.5 MB/s".
        if (speed < 1024)
            return speed + " KB/s";
        return new DecimalFormat("#,##0.#").format(speed / 1024f) + " MB/s";
    }

    /**
     * Creates missing parent directories and overwrites dst.
     */
    public void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
    }

    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public void deleteDir(String path) {
        deleteRecursive(new File(path));
    }

    /**
     * Deletes children first because a directory must be empty to be deleted. Failures are
     * ignored. listFiles returns null for a plain file, which ends the recursion.
     */
    public void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    // ********* FFmpeg **********

    /**
     * Muxes the video-only file with its audio file; the result replaces the video file
     * (location/title + mime). Progress is reported as (uid, percent).
     */
    public void mergeAudioToVideo(int uid, File audio, File video, String mime, long duration,
                                  String location, String title, FFMpegListener listener) {
        // ffmpeg writes to a ".merging" name first, for example "clip.merging.mp4", so a failed or
        // cancelled run never leaves a partial file under the final name.
        File target = new File(location, title + mime);
        File output = new File(location, title + ".merging" + mime);
        // -y overwrites a leftover temp file. Takes the first video track of the video file and
        // the first audio track of the audio file, copied without re-encoding.
        String[] command = {"-y", "-i", video.getAbsolutePath(), "-i", audio.getAbsolutePath(),
                "-map", "0:v:0", "-map", "1:a:0", "-c", "copy", output.getAbsolutePath()};
        mergeExecutionId = execute(uid, duration, command, listener, success -> {
            if (success) {
                // How renameTo treats an existing destination depends on the platform, so the old
                // target is deleted first.
                target.delete();
                if (output.renameTo(target))
                    return location;
            }
            // Reached on failure or on a failed rename. Returning null makes execute report
            // failure.
            output.delete();
            return null;
        });
    }

    /**
     * Converts the downloaded audio (location/title + mime) of the item to location/title.mp3
     * and removes the source file.
     */
    public void convertOpusToMp3(int uid, FFMpegListener listener) {
        DownloadItem item = SQLite.getInstance(context).getDownloadItemByUid(uid);
        // A missing item is reported as a failure and ffmpeg is not started.
        if (item == null) {
            listener.onFailure("no download item " + uid);
            return;
        }
        File input = new File(item.getLocation(), item.getTitle() + item.getMime());
        File output = new File(item.getLocation(), item.getTitle() + Constant.mime_type_mp3);
        // -vn drops any video or cover stream. libmp3lame runs in VBR mode at quality 2.
        String[] command = {"-y", "-i", input.getAbsolutePath(), "-vn", "-c:a", "libmp3lame",
                "-q:a", "2", output.getAbsolutePath()};
        convertExecutionId = execute(uid, item.getDuration(), command, listener, success -> {
            if (success) {
                // The source is deleted only on success. On failure the partial mp3 is removed and
                // the source is kept.
                input.delete();
                return item.getLocation();
            }
            output.delete();
            return null;
        });
    }

    public void cancelMergeTask() {
        FFmpeg.cancel(mergeExecutionId);
    }

    public void cancelConvertTask() {
        FFmpeg.cancel(convertExecutionId);
    }

    private interface Finisher {
        // returns the output directory, or null when the execution failed
        String finish(boolean success);
    }

    private static class Execution {
        final int uid;
        final long duration; // seconds
        final FFMpegListener listener;

        Execution(int uid, long duration, FFMpegListener listener) {
            this.uid = uid;
            this.duration = duration;
            this.listener = listener;
        }
    }

    private long execute(int uid, long duration, String[] command, FFMpegListener listener, Finisher finisher) {
        // The statistics callback is process-wide and is replaced on every call. It serves every
        // run by looking up the execution id.
        Config.enableStatisticsCallback(statistics -> {
            Execution execution = executions.get(statistics.getExecutionId());
            // An unknown id or a zero duration reports no progress and avoids division by zero.
            if (execution == null || execution.duration <= 0)
                return;
            // The time is in ms and the duration in seconds, so ms / 10 / s gives a percent. For
            // example, 30,000 ms of 60 s gives 50. It is capped at 99; completion is reported only
            // through onSuccess.
            int percent = (int) Math.min(99, statistics.getTime() / 10L / execution.duration);
            mainHandler.post(() -> execution.listener.onProgress(execution.uid, percent));
        });
        long executionId = FFmpeg.executeAsync(command, (id, returnCode) -> {
            // The finisher runs on the ffmpeg callback thread; the listener is always called on
            // the main thread.
            String dir = finisher.finish(returnCode == Config.RETURN_CODE_SUCCESS);
            mainHandler.post(() -> {
                // The entry is removed before the listener runs, so late progress samples for this
                // id are ignored.
                executions.remove(id);
                if (dir != null)
                    listener.onSuccess(uid, dir);
                else
                    listener.onFailure(returnCode == Config.RETURN_CODE_CANCEL ?
                            "cancelled" : "ffmpeg failed with code " + returnCode);
            });
        });
        // The entry is added only after executeAsync returns. Progress samples that arrive earlier
        // are dropped by the null check.
        executions.put(executionId, new Execution(uid, duration, listener));
        return executionId;
    }
}
