/*
 * Runs a background download pipeline for items kept in the SQLite store. It also watches the
 * clipboard for YouTube links and offers them through an overlay bubble. Each item's status string
 * in the store is the shared state. The download listener writes it when a transfer connects and
 * when it completes, completed() reads it to choose the next step, and continueDownloadProcess
 * reads it to resume work after the service is recreated. A finished download can lead to a second
 * download of a separate audio stream, an FFmpeg merge, an MP3 conversion, or the downloaded
 * state. Progress goes out through the ResultReceiver and through "download", "refresh" and
 * "ffmpeg" broadcasts.
 */
package com.valnerix.youtube.project.service;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.activity.ReceiveActivity;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.listener.FFMpegListener;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.receiver.DownloadReceiver;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Holds the last Intent that was broadcast; it is reassigned on every send and is not read
     * back afterwards.
     */
    private Intent response;
    private Helper helper;
    /**
     * Built on a Handler created in onCreate, so its results are delivered on the thread that ran
     * onCreate, the main thread of a Service.
     */
    private ResultReceiver receiver;
    private WindowManager wm;
    /**
     * The current overlay bubble; it is attached only while getWindowToken() is non-null, which is
     * why every removeView call checks that first.
     */
    private View layout;
    private SQLite db;
    /**
     * Debounce flag: it is false for 1500 ms after a bubble is shown, so clipboard changes in that
     * window are ignored.
     */
    private boolean timeoutFinished = true;
    /**
     * Kept so that only one listener is ever registered and so onDestroy can unregister the same
     * instance.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;
    private int LAYOUT_FLAG;

    @Override
    public void onCreate() {
        super.onCreate();
        helper = Helper.getInstance(getApplicationContext());
        db = SQLite.getInstance(getApplicationContext());
        receiver = new DownloadReceiver(getApplicationContext(), new Handler());
        // The thread count comes from preferences, with 5 when unset. It is applied to the shared
        // FileDownloader only when the service is created, so a changed preference takes effect on
        // the next creation.
        FileDownloader.getImpl().setMaxNetworkThreadCount(PreferenceManager.getDefaultSharedPreferences(this).getInt(Constant.pref_download_thread_count, 5));
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        // Binding is not supported; clients can only start the service with action intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        // An intent with an action is dispatched explicitly. A null intent arrives when the system
        // recreates this START_STICKY service, and it takes the resume branch below, as does an
        // intent without an action.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case "download_service_action_start_download":
                    // Only items still in status "loading" are started here; items in other states
                    // are left to the resume actions or to continueDownloadProcess.
                    for (int i = 0; i < db.getDownloadItemList().size(); i++) {
                        DownloadItem item = db.getDownloadItemList().get(i);
                        if (item.getStatus().equals("loading")) {
                            downloadFile(item, false);
                        }
                    }
                    break;
                case "download_service_action_resume":
                    // A missing "uid" extra falls back to 0, which is then looked up like any
                    // other uid.
                    int un = intent.getIntExtra("uid", 0);
                    DownloadItem item = db.getDownloadItemByUid(un);
                    downloadFile(item, false);
                    break;
                case "download_service_action_resume_audio_stream":
                    int u_id = intent.getIntExtra("uid", 0);
                    DownloadItem item2 = db.getDownloadItemByUid(u_id);
                    // Passing true downloads the item's audio stream into the hidden audio folder
                    // instead of its main URL.
                    downloadFile(item2, true);
                    break;
                case "download_service_action_start_converting":
                    int uuid_convert = intent.getIntExtra("uid", 0);
                    convertToMp3(uuid_convert);
                    break;
                case "download_service_action_start_merging":
                    int uuid_merging = intent.getIntExtra("uid", 0);
                    mergeAudioToVideo(uuid_merging);
                    break;
                case "download_service_action_start_clipboard":
                    initClipboardTextChange();
                    break;
            }
        } else {
            // Without storage permission nothing is resumed and the clipboard is not watched. The
            // service still returns START_STICKY, so a later restart can try again.
            if (!Helper.isReadWritePermissionGranted(this))
                return START_STICKY;
            continueDownloadProcess();
            initClipboardTextChange();
        }

        return START_STICKY;
    }

    private void initClipboardTextChange() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Returns early if a listener is already registered, so repeated "start_clipboard" actions
        // do not stack listeners.
        if (clipboard == null || clipListener != null) return;
        clipboard.addPrimaryClipChangedListener(clipListener = () -> {
            if (clipboard.getPrimaryClip() == null) return;
            // Only the first item of the clip is examined.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            // The popup needs the overlay permission on Android M and newer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) return;
            if (item != null && item.getText() != null) {
                String link = item.getText().toString();
                if (!link.startsWith("https://www.youtube.com/watch?v=") &&
                        !link.startsWith("https://youtu.be/")) {
                    return;
                }
                // Example: a link copied at 0 s shows a bubble, a copy at 1 s is dropped, and a
                // copy at 2 s shows a bubble again because the flag was reset at 1.5 s.
                if (timeoutFinished) {
                    timeoutFinished = false;
                    new Handler().postDelayed(() -> timeoutFinished = true, 1500);
                    showPopupWindow(link);
                }
            }
        });
    }

    private void showPopupWindow(String link) {
        // The preference defaults to true, so the bubble appears unless the user has turned it
        // off.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constant.pref_clipboard_is_enable, true))
            return;

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Any bubble that is still attached is removed before a new one is inflated, so at most
        // one bubble is on screen.
        if (layout != null && layout.getWindowToken() != null) {
            if (wm != null)
                wm.removeView(layout);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        // Inflated without a parent because it becomes its own top-level window through
        // WindowManager.
        layout = inflater.inflate(R.layout.lay_bubble, null);

        FrameLayout root = layout.findViewById(R.id.root);
        // Tapping the bubble removes it and opens ReceiveActivity with a text/plain ACTION_SEND
        // intent, the same shape as a share from another app.
        root.setOnClickListener(element -> {
            if (layout != null && layout.getWindowToken() != null) {
                if (wm != null)
                    wm.removeView(layout);
            }
            Intent intent = new Intent(this, ReceiveActivity.class);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, link);
            // Required when starting an activity from a Service context, which has no task of its
            // own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("text/plain");
            startActivity(intent);
        });
        // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O on; older versions
        // use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // NOT_FOCUSABLE keeps keyboard focus in the foreground app, and NOT_TOUCH_MODAL lets
        // touches outside the bubble reach the windows behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        // Anchors the bubble to the bottom end corner, so x and y are offsets from that corner.
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.x = -2;
        params.y = 0;
        params.windowAnimations = android.R.style.Animation_InputMethod;
        wm.addView(layout, params);
    }

    /**
     * Resumes each item by its stored status. Merges and conversions run FFmpeg again, video and
     * plain audio downloads restart from the main URL, and audio-stream downloads restart from the
     * stream URL. Items in any other status, including "loading", "paused", "error" and
     * "downloaded", are left as they are.
     */
    private void continueDownloadProcess() {
        for (int i = 0; i < db.getDownloadItemList().size(); i++) {
            DownloadItem item = db.getDownloadItemList().get(i);
            int item_id = item.getUid();
            String status = item.getStatus();

            switch (status) {
                case "merging":
                    mergeAudioToVideo(item_id);
                    break;
                case "converting":
                    convertToMp3(item_id);
                    break;
                case "downloading_video":
                case "downloading_audio":
                    downloadFile(item, false);
                    break;
                case "downloading_audio_stream":
                    downloadFile(item, true);
                    break;
            }
        }
    }

    /**
     * Builds the target file as folder + separator + title + extension and starts a FileDownloader
     * task whose listener moves the item through the status pipeline. Example: for title "clip"
     * with mime ".mp4", the video goes to <location>/clip.mp4 and its audio stream to <hidden
     * audios>/clip.m4a.
     */
    public void downloadFile(final DownloadItem item, boolean audio_stream) {
        String url = audio_stream ? item.getAudioStream() : item.getUrl();
        // For the audio stream, ".mp4" becomes ".m4a" and any other mime is kept; for the main
        // file the mime is used unchanged.
        String mime = audio_stream ? item.getMime().equals(".mp4") ? ".m4a" : item.getMime() : item.getMime();
        String path = audio_stream ? Constant.def_location_hidden_audios : item.getLocation();

        int id = FileDownloader.getImpl().create(url)
                .setPath(path + File.separator + item.getTitle() + mime)
                .setListener(new FileDownloadListener() {

                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.e(TAG, "pending: soFarBytes = " + soFarBytes + ", totalBytes = " + totalBytes);
                    }

                    @Override
                    protected void started(BaseDownloadTask task) {
                        Log.e(TAG, "started: ");
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        Log.e(TAG, "connected: isContinue = " + isContinue + ", etag = " + etag + ", soFarBytes = " + soFarBytes + ", totalBytes = " + totalBytes);
                        // The status written here is what completed() and continueDownloadProcess
                        // read later: video items get "downloading_audio_stream" or
                        // "downloading_video", and all other types get "downloading_audio".
                        if (item.getType() == Constant.type_video) {
                            if (audio_stream) {
                                db.setStatusDownloadItem(item.getUid(), "downloading_audio_stream");
                            } else {
                                db.setStatusDownloadItem(item.getUid(), "downloading_video");
                            }
                        } else {
                            db.setStatusDownloadItem(item.getUid(), "downloading_audio");
                        }

                        sendBroadcastRefresh();
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // The item is read again on every tick, so a pause recorded in the store
                        // elsewhere stops progress reports even though the task keeps calling
                        // back.
                        DownloadItem item_new = db.getDownloadItemByUid(item.getUid());
                        if (item_new == null) return;
                        if (!item_new.getStatus().equals("paused") && !item_new.getStatus().equals("paused_audio_stream")) {
                            sendNotificationDownload(item_new.getUid(), Constant.result_code_receiver_download, soFarBytes, totalBytes,
                                    task.getSpeed(), helper.getFileSize(soFarBytes), helper.getFileSize(totalBytes), item_new.getTitle());
                        }
                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {
                        Log.e(TAG, "blockComplete: ");
                    }

                    @Override
                    protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                        Log.e(TAG, "retry: ");
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Log.e(TAG, "completed: ");
                        DownloadItem item_new = db.getDownloadItemByUid(item.getUid());
                        Log.e(TAG, "new_status: " + item_new.getStatus());
                        // The literal string "null" marks an item with no separate audio stream.
                        // The order of the checks matters. A video with a stream first gets here
                        // as "downloading_video" and starts its audio download. Its second
                        // completion arrives as "downloading_audio_stream" and falls through to
                        // the merge branch. An audio item reaches the conversion branch before the
                        // "null" check can mark it downloaded.
                        if (!item_new.getAudioStream().equals("null") && item_new.getStatus().equals("downloading_video")) {
                            db.setStatusDownloadItem(item_new.getUid(), "downloading_audio_stream");
                            Log.e(TAG, "set_finish_status: DOWNLOADING_AUDIO_STREAM");
                            downloadFile(item_new, true);
                        } else if (item_new.getStatus().equals("downloading_audio")) {
                            db.setStatusDownloadItem(item_new.getUid(), "converting");
                            Log.e(TAG, "set_finish_status: CONVERTING");
                            convertToMp3(item_new.getUid());
                        } else if (item_new.getAudioStream().equals("null")) {
                            db.setStatusDownloadItem(item_new.getUid(), "downloaded");
                            Log.e(TAG, "set_finish_status: DOWNLOADED");
                            Toast.makeText(getApplicationContext(), "Success!", Toast.LENGTH_SHORT).show();
                        } else {
                            db.setStatusDownloadItem(item_new.getUid(), "merging");
                            Log.e(TAG, "set_finish_status: MERGING");
                            mergeAudioToVideo(item_new.getUid());
                        }
                        // A finish notification is sent after every completion, including the
                        // intermediate one before the audio-stream download.
                        sendNotificationFinish(item_new.getUid(), Constant.result_code_receiver_finish, item_new.getTitle());
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.e(TAG, "paused: soFarBytes = " + soFarBytes + ", totalBytes = " + totalBytes);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        Log.e(TAG, "error: " + e);
                        // the row shows the failure, unless a refreshed link restarts it
                        db.setStatusDownloadItem(item.getUid(), "error");
                        sendBroadcastRefresh();
                        // A 403 means the stream link expired: refresh the item and restart the download
                        if (e.getMessage() != null && e.getMessage().contains("response code error: 403")) {
                            // The refreshed item is stored and restarted with the same
                            // audio_stream flag, so a failed audio-stream download resumes as an
                            // audio-stream download.
                            Helper.refreshItem(Constant.YoutubeServiceId, item, element -> {
                                db.updateDownloadItem(element);
                                downloadFile(element, audio_stream);
                            });
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        Log.e(TAG, "warn: ");
                    }
                }).start();
        // Recorded after start() returns the task id. A later call for the same item, such as the
        // audio-stream download, replaces the stored id.
        db.setDownloadId(item.getUid(), id);
    }

    /**
     * Conversion progress and completion are reported as "ffmpeg" broadcasts carrying the item id
     * and a progress value, with 100 sent on success.
     */
    private void convertToMp3(int item_uid) {
        Log.e(TAG, "convertToMp3: " + item_uid);
        helper.convertOpusToMp3(item_uid, new FFMpegListener() {
            @Override
            public void onProgress(int id, int progress) {
                Log.e(TAG, "onProgress: ----->>> " + progress);
                response = new Intent("ffmpeg")
                        .putExtra(Constant.notif_id, id)
                        .putExtra(Constant.notif_progress, progress);
                sendBroadcast(response);
            }

            @Override
            public void onSuccess(int id, String message) {
                Log.e(TAG, "onSuccess");
                db.setStatusDownloadItem(item_uid, "downloaded");
                Log.e(TAG, "set_finish_status: DOWNLOADED");
                // After conversion the stored extension becomes ".mp3" and the merged flag is set,
                // so the stored record describes the converted file.
                db.setMimeTypeDownloadItem(item_uid, ".mp3");
                db.setIsMergedDownloadItem(item_uid, true);
                Toast.makeText(getApplicationContext(), "Success!", Toast.LENGTH_SHORT).show();
                response = new Intent("ffmpeg")
                        .putExtra(Constant.notif_id, item_uid)
                        .putExtra(Constant.notif_progress, 100);
                sendBroadcast(response);
            }

            @Override
            public void onFailure(String message) {
                Log.e(TAG, "onFailure: " + message);
                // A "cancelled" failure leaves the status unchanged and sends no refresh; any
                // other failure marks the item "error".
                if (!message.equals("cancelled")) {
                    db.setStatusDownloadItem(item_uid, "error");
                    sendBroadcastRefresh();
                }
            }
        });
    }

    private void mergeAudioToVideo(int item_uid) {
        Log.e(TAG, "mergeAudioToVideo: " + item_uid);
        DownloadItem item = db.getDownloadItemByUid(item_uid);
        // Derives the audio extension from the video mime: ".mp4" gives ".m4a" and anything else
        // gives ".webm", and the result is used to find the file in the hidden audio folder.
        String audio_mime = item.getMime().equals(".mp4") ? ".m4a" : ".webm";
        File audio_file = new File(Constant.def_location_hidden_audios + File.separator + item.getTitle() + audio_mime);
        File video_file = new File(item.getLocation() + File.separator + item.getTitle() + item.getMime());
        Log.e(TAG, "mergeAudioToVideo: " + item.getMime());
        Log.e(TAG, "mergeAudioToVideo: " + audio_file.getAbsolutePath());
        Log.e(TAG, "mergeAudioToVideo: " + video_file.getAbsolutePath());
        // Both files must exist before FFmpeg is started. Otherwise the item goes straight to
        // "error", so a resumed merge whose inputs are gone ends there.
        if (audio_file.exists() && video_file.exists()) {
            helper.mergeAudioToVideo(item_uid, audio_file, video_file, item.getMime(), item.getDuration(),
                    item.getLocation(), item.getTitle(), new FFMpegListener() {
                        @Override
                        public void onProgress(int id, int progress) {
                            Log.e(TAG, "onProgress: ----->>> " + progress);
                            response = new Intent("ffmpeg")
                                    .putExtra(Constant.notif_id, id)
                                    .putExtra(Constant.notif_progress, progress);
                            sendBroadcast(response);
                        }

                        // The success path sets "downloaded" and the merged flag, then sends a
                        // final progress of 100 so listeners can close the progress display.
                        @Override
                        public void onSuccess(int id, String message) {
                            Log.e(TAG, "onSuccess");
                            db.setStatusDownloadItem(id, "downloaded");
                            Log.e(TAG, "set_finish_status: DOWNLOADED");
                            Toast.makeText(getApplicationContext(), "Success!", Toast.LENGTH_SHORT).show();
                            db.setIsMergedDownloadItem(id, true);
                            response = new Intent("ffmpeg")
                                    .putExtra(Constant.notif_id, id)
                                    .putExtra(Constant.notif_progress, 100);
                            sendBroadcast(response);
                        }

                        @Override
                        public void onFailure(String message) {
                            Log.e(TAG, "onFailure: " + message);
                            if (!message.equals("cancelled")) {
                                db.setStatusDownloadItem(item_uid, "error");
                                sendBroadcastRefresh();
                            }
                        }
                    });
        } else {
            Log.e(TAG, "mergeAudioToVideo: files not exists");
            db.setStatusDownloadItem(item_uid, "error");
            sendBroadcastRefresh();
        }
    }

    /**
     * The same progress data goes out two ways: as a Bundle to the ResultReceiver under the given
     * result code, and as a "download" broadcast. The progress key carries bytes received so far,
     * with the total sent alongside, not a percentage.
     */
    private void sendNotificationDownload(int uid, int resultCode, int soFarBytes, int totalBytes, int speed, String soFarByteString, String totalBytesString, String title) {
        Bundle bundle = new Bundle();
        bundle.putInt(Constant.notif_id, uid);
        bundle.putInt(Constant.notif_progress, soFarBytes);
        bundle.putInt(Constant.notif_speed, speed);
        bundle.putString(Constant.notif_current_byte_string, soFarByteString);
        bundle.putInt(Constant.notif_total_byte, totalBytes);
        bundle.putString(Constant.notif_total_byte_string, totalBytesString);
        bundle.putString(Constant.notif_title, title);
        receiver.send(resultCode, bundle);
        sendBroadcastDownload(uid, soFarBytes, totalBytes, speed, soFarByteString, totalBytesString, title);
    }

    /**
     * Sends only the id and title, through the ResultReceiver and then as a "download" broadcast
     * without any progress extras.
     */
    private void sendNotificationFinish(int uid, int resultCode, String title) {
        Bundle bundle = new Bundle();
        bundle.putInt(Constant.notif_id, uid);
        bundle.putString(Constant.notif_title, title);
        receiver.send(resultCode, bundle);
        sendBroadcastFinish(uid, title);
    }

    /**
     * Carries no extras; it only signals that some item status changed in the store.
     */
    private void sendBroadcastRefresh() {
        response = new Intent("refresh");
        sendBroadcast(response);
    }

    private void sendBroadcastDownload(int uid, int soFarBytes, int totalBytes, int speed, String soFarByteString, String totalBytesString, String file_name) {
        response = new Intent("download")
                .putExtra(Constant.notif_id, uid)
                .putExtra(Constant.notif_progress, soFarBytes)
                .putExtra(Constant.notif_speed, speed)
                .putExtra(Constant.notif_current_byte_string, soFarByteString)
                .putExtra(Constant.notif_total_byte_string, totalBytesString)
                .putExtra(Constant.notif_total_byte, totalBytes)
                .putExtra(Constant.notif_title, file_name);
        sendBroadcast(response);
    }

    private void sendBroadcastFinish(int uid, String file_name) {
        response = new Intent("download")
                .putExtra(Constant.notif_id, uid)
                .putExtra(Constant.notif_title, file_name);
        sendBroadcast(response);
    }

    @Override
    public void onDestroy() {
        // Unregisters the clipboard listener and removes any attached bubble, so neither outlives
        // the service.
        if (clipListener != null)
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        if (layout != null && layout.getWindowToken() != null) {
            if (wm != null)
                wm.removeView(layout);
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only delegates to the base class; no download or conversion is cancelled when the task
        // is removed.
        super.onTaskRemoved(rootIntent);
    }
}
