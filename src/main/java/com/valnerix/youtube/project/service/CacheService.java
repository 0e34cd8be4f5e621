/*
 * Downloads queued cache items one at a time into a hidden cache directory and reports their
 * progress to a CacheReceiver. onStartCommand turns intent actions into the shared receiverAction
 * value, which the background read loop checks to pause or cancel. startLastCaching takes the
 * first queued row and runs a DownloadTask; its onPostExecute marks the item cached or drops it,
 * then calls startLastCaching again until the queue is empty. getPlayUrl is the static entry
 * point: it returns a cached file's path, or queues the URL and starts this service.
 */
package com.valnerix.youtube.project.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.receiver.CacheReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public class CacheService extends Service {

    private final String TAG = CacheService.class.getSimpleName();
    private ResultReceiver receiver;
    private DownloadTask downTask;
    private Helper helper;
    private SharedPreferences preferences;
    private SQLite db;
    private String path = "";
    /**
     * Written on the main thread by onStartCommand and read by the download loop on a worker
     * thread; volatile makes those writes visible to the loop. receiverAction is also the result
     * code of every receiver message.
     */
    private volatile int progress, receiverAction;

    /**
     * One flag per milestone percentage, so each milestone is reported at most once per download;
     * setNotifShowDefault clears them all when a download starts.
     */
    private boolean
            isShowed_1,
            isShowed_5,
            isShowed_15,
            isShowed_30,
            isShowed_40,
            isShowed_50,
            isShowed_60,
            isShowed_70,
            isShowed_80,
            isShowed_90,
            isShowed_100;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        helper = Helper.getInstance(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        db = SQLite.getInstance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.e(TAG, "onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Below Android O, if the task is swiped away while rows are still queued, a one-shot alarm
     * restarts this service about one second later. The restart intent has no action, so
     * onStartCommand takes its default branch and resumes the queue.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (db.getCacheItemList().size() > 0) {
                Intent restartService = new Intent(getApplicationContext(), this.getClass());
                restartService.setPackage(getPackageName());
                PendingIntent restartServicePI = PendingIntent.getService(
                        getApplicationContext(), 1, restartService,
                        PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmService =
                        (AlarmManager) getApplicationContext().getSystemService(
                                Context.ALARM_SERVICE);
                alarmService.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 1000, restartServicePI);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        if (receiver == null) {
            receiver = new CacheReceiver(getApplicationContext(), new Handler());
        }

        // The start branch and the default branch only launch a task when none exists or the last
        // one has finished, so repeated start intents during a download are ignored.
        if (intent.getAction() != null && intent.getAction().equals("download_service_action_start_download")) {
            Log.e(TAG, intent.getAction());
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                if (db.getCacheItemList().size() > 0) {
                    // When the queue is not empty, a WAIT message with a null item goes out before
                    // downloading begins.
                    receiverAction = Constant.RECEIVER_WAIT;
                    sendToReceiver(null, progress);
                }
                // Resetting to UPDATE_PROGRESS clears a pause, cancel or error value left from an
                // earlier run; otherwise the new loop would stop after its first read.
                receiverAction = Constant.RECEIVER_UPDATE_PROGRESS;
                startLastCaching();
            }
        } else if (intent.getAction() != null && intent.getAction().equals("cancel_action")) {
            Log.e(TAG, intent.getAction());
            // The running loop sees CANCEL on its next read and stops; every queued row is then
            // deleted and the counters are reset.
            receiverAction = Constant.RECEIVER_DOWNLOAD_CANCEL;
            sendToReceiver(null, progress);
            clearDownloadedList();
        } else if (intent.getAction() != null && intent.getAction().equals("resume_action")) {
            Log.e(TAG, intent.getAction());
            // Resume does not check whether a task is running. The paused row was left in the
            // queue, so it is downloaded again from byte zero under a new file name.
            receiverAction = Constant.RECEIVER_DOWNLOAD_RESUME;
            startLastCaching();
        } else if (intent.getAction() != null && intent.getAction().equals("pause_action")) {
            Log.e(TAG, intent.getAction());
            // Pause only sets the flag and notifies; the loop breaks on its next read, and
            // onPostExecute releases the wake lock without moving to the next item.
            receiverAction = Constant.RECEIVER_DOWNLOAD_PAUSE;
            sendToReceiver(null, progress);
        } else {
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                if (db.getCacheItemList().size() > 0) {
                    receiverAction = Constant.RECEIVER_WAIT;
                    sendToReceiver(null, progress);
                }
                receiverAction = Constant.RECEIVER_UPDATE_PROGRESS;
                startLastCaching();
            }
        }
        return START_NOT_STICKY;
    }

    private void startLastCaching() {
        Log.e(TAG, "startLastCaching: " + db.getCacheItemList().size());
        // When the list is empty the chain ends: the last-cached counter is reset to 1, the total
        // to 0, and the wake lock is released.
        if (db.getCacheItemList().size() > 0) {
            Log.e(TAG, "getTotalAudioListByAction CACHE size > 0");
            DownloadItem item = db.getCacheItemList().get(0);
            downloadAudio(item);
        } else {
            preferences.edit()
                    .putInt(Constant.pref_last_cached_count, 1)
                    .putInt(Constant.pref_total_caching_count, 0)
                    .apply();
            helper.stopWakeLock();
        }
    }

    private void downloadAudio(DownloadItem item) {
        Log.e(TAG, "downloadAudio");
        downTask = new DownloadTask(item);
        downTask.execute();
    }

    /**
     * The item here carries the generated file name set during the download. A false result makes
     * onPostExecute show the error toast and delete the file.
     */
    private boolean setStatusCached(DownloadItem item) {
        item.setStatus("cached");
        Log.e(TAG, "setStatusCached title: " + item.getTitle());
        return SQLite.getInstance(getApplicationContext()).updateCacheItem(item);
    }

    /**
     * Runs on the AsyncTask worker thread and streams the response in 1024-byte reads to a file in
     * def_location_hidden_cache, creating the directory if needed.
     */
    private void startDownloadAction(final DownloadItem item) {
        setNotifShowDefault();
        String
                url = item.getUrl();

        OutputStream output = null;
        InputStream input = null;

        int count;
        byte[] data = new byte[1024];
        progress = 0;
        try {
            URL urlConnection = new URL(url);
            URLConnection connection = urlConnection.openConnection();
            connection.connect();

            int lengthOfFile = connection.getContentLength();
            input = new BufferedInputStream(connection.getInputStream());
            // The item's title is replaced by a random UUID name with a .letvid suffix, and that
            // name is used for the output file.
            item.setTitle(UUID.randomUUID() + ".letvid");
            String title = item.getTitle();
            File file = new File(Constant.def_location_hidden_cache);
            if (!file.exists()) file.mkdirs();
            // Kept so onPostExecute can delete the file if marking the item cached fails.
            path = file.getAbsolutePath();
            output = new FileOutputStream(file.getAbsolutePath() + "/" + title);
            long total = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                // total is a long, so the product is computed without int overflow; for example,
                // 512000 of 2048000 bytes gives 51200000 / 2048000 = 25.
                progress = (int) (total * 100 / lengthOfFile);

                // Checked after each read and before the chunk is written, so on pause or cancel
                // the last chunk read is not written, and the partial file stays on disk.
                if (receiverAction == Constant.RECEIVER_DOWNLOAD_CANCEL) {
                    Log.e(TAG, String.valueOf(receiverAction));
                    sendToReceiver(item, progress);
                    clearDownloadedList();
                    break;
                } else if (receiverAction == Constant.RECEIVER_DOWNLOAD_PAUSE) {
                    Log.e(TAG, String.valueOf(receiverAction));
                    sendToReceiver(item, progress);
                    break;
                }

                // A milestone (1, 5, 15, 30, 40 … 100) is sent only when progress equals that
                // exact value after a read.
                if (progress == 1 && !isShowed_1) {
                    sendToReceiver(item, progress);
                    isShowed_1 = true;
                } else if (progress == 5 && !isShowed_5) {
                    sendToReceiver(item, progress);
                    isShowed_5 = true;
                } else if (progress == 15 && !isShowed_15) {
                    sendToReceiver(item, progress);
                    isShowed_15 = true;
                } else if (progress == 30 && !isShowed_30) {
                    sendToReceiver(item, progress);
                    isShowed_30 = true;
                } else if (progress == 40 && !isShowed_40) {
                    sendToReceiver(item, progress);
                    isShowed_40 = true;
                } else if (progress == 50 && !isShowed_50) {
                    sendToReceiver(item, progress);
                    isShowed_50 = true;
                } else if (progress == 60 && !isShowed_60) {
                    sendToReceiver(item, progress);
                    isShowed_60 = true;
                } else if (progress == 70 && !isShowed_70) {
                    sendToReceiver(item, progress);
                    isShowed_70 = true;
                } else if (progress == 80 && !isShowed_80) {
                    sendToReceiver(item, progress);
                    isShowed_80 = true;
                } else if (progress == 90 && !isShowed_90) {
                    sendToReceiver(item, progress);
                    isShowed_90 = true;
                } else if (progress == 100 && !isShowed_100) {
                    sendToReceiver(item, progress);
                    isShowed_100 = true;
                }
                output.write(data, 0, count);
            }
            closeStreams(output, input);
        } catch (IOException e) {
            e.printStackTrace();
            receiverAction = Constant.RECEIVER_DOWNLOAD_ERROR;
            sendToReceiver(item, progress);
            closeStreams(output, input);
            new File(Constant.def_location_hidden_cache, item.getTitle()).delete();
        }
    }

    /**
     * Deletes each row that getCacheItemList returns by its uid, then resets the counters to the
     * same values used when the queue is empty.
     */
    private void clearDownloadedList() {
        for (DownloadItem item : db.getCacheItemList()) {
            db.deleteCacheItem(item.getUid());
        }
        preferences.edit()
                .putInt(Constant.pref_last_cached_count, 1)
                .putInt(Constant.pref_total_caching_count, 0)
                .apply();
    }

    private void setNotifShowDefault() {
        isShowed_1 = false;
        isShowed_5 = false;
        isShowed_15 = false;
        isShowed_30 = false;
        isShowed_40 = false;
        isShowed_50 = false;
        isShowed_60 = false;
        isShowed_70 = false;
        isShowed_80 = false;
        isShowed_90 = false;
        isShowed_100 = false;
    }

    /**
     * One task per queued item; onPreExecute takes the wake lock on the main thread before the
     * download starts.
     */
    private class DownloadTask extends AsyncTask<Object, Object, Object> {

        private final DownloadItem item;

        public DownloadTask(DownloadItem item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            helper.startWakeLock();
        }

        @Override
        protected Object doInBackground(Object... data) {
            startDownloadAction(item);
            return item;
        }

        @Override
        protected void onPostExecute(Object objItem) {
            super.onPostExecute(objItem);
            Log.e(TAG, "onPostExecute: finish!");
            if (receiverAction != Constant.RECEIVER_DOWNLOAD_CANCEL && receiverAction != Constant.RECEIVER_DOWNLOAD_PAUSE) {
                if (receiverAction == Constant.RECEIVER_DOWNLOAD_ERROR) {
                    db.deleteCacheItem(item.getUid());
                    receiverAction = Constant.RECEIVER_UPDATE_PROGRESS;
                } else if (!setStatusCached(item)) {
                    Toast.makeText(CacheService.this, getApplicationContext().getResources().getString(R.string.toast_cache_error), Toast.LENGTH_SHORT).show();
                    new File(path, item.getTitle()).delete();
                }
                startLastCaching();
            } else {
                helper.stopWakeLock();
            }
        }
    }

    private void closeStreams(OutputStream output, InputStream input) {
        // The streams are closed only when the output stream was opened; output is flushed before
        // it is closed.
        if (output != null) {
            try {
                output.flush();
                output.close();
                input.close();
                Log.e(TAG, "Streams closed!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The result code is whatever receiverAction holds at the time of the call. item is null for
     * the WAIT, CANCEL and PAUSE messages sent from onStartCommand. Success is true only when
     * progress is exactly 100.
     */
    private void sendToReceiver(DownloadItem item, long downloadProgress) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("download_item", item);
        bundle.putBoolean("is_success_download", downloadProgress == 100);
        bundle.putLong("current_download_progress", downloadProgress);
        receiver.send(receiverAction, bundle);
        Log.e(TAG, "sendToReceiver: progress " + downloadProgress);
    }

    // Music mode: a cached stream plays from its file; with auto-cache on, any other is queued and cached
    public static String getPlayUrl(Context context, DownloadItem item, String url) {
        SQLite db = SQLite.getInstance(context);
        DownloadItem cached = db.getCachedItemBySourceUrl(item.getSourceUrl());
        // The file must still exist, so a cached row whose file is gone falls through to the
        // queueing path.
        if (cached != null && new File(cached.getLocation(), cached.getTitle()).exists())
            return new File(cached.getLocation(), cached.getTitle()).getAbsolutePath();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // These checks short-circuit, so a row is inserted only for an http or https URL, with
        // auto-cache enabled (default false), and when no row exists yet for this source URL.
        if (url.startsWith("http") && pref.getBoolean(Constant.pref_auto_cache_is_enable, false) && !db.checkCacheItemExists(item.getSourceUrl())
                && db.insertCacheItem(url, item.getMime(), item.getSourceUrl(), item.getTitle(), item.getDuration(),
                item.getThumbnail(), Constant.def_location_hidden_cache, "downloading_audio")) {
            // The total-caching counter counts each newly queued item; startLastCaching and
            // clearDownloadedList reset it to 0.
            pref.edit().putInt(Constant.pref_total_caching_count, pref.getInt(Constant.pref_total_caching_count, 0) + 1).apply();
            // If a download is already running, onStartCommand ignores this start, and the new row
            // is picked up later when the chain reaches it.
            context.startService(new Intent(context, CacheService.class).setAction("download_service_action_start_download"));
        }
        // When no cached file exists, the original URL is always returned, so playback streams
        // from the network while caching runs.
        return url;
    }
}
