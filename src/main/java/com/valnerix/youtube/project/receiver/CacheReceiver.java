/*
 * Turns results sent by CacheService into one progress notification under a fixed id on a
 * low-importance channel. Each result's bundle holds the DownloadItem and a progress value; the
 * result code picks which notification replaces the current one: progress, paused, waiting, error,
 * success or none. The caption's "done/total" counter comes from two preference values. On success
 * that counter is advanced, so later progress titles move to the next item. The cancel, pause and
 * resume buttons are PendingIntents, built once, that start CacheService with an action string.
 */
package com.valnerix.youtube.project.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.service.CacheService;

import java.util.List;

public class CacheReceiver extends ResultReceiver {
    @NonNull
    private static final String TAG = CacheReceiver.class.getSimpleName();

    @NonNull
    private final Context context;

    @NonNull
    private final Helper helper;

    @NonNull
    private final SharedPreferences preferences;

    @NonNull
    private final SQLite db;

    @NonNull
    private final NotificationManager notificationManager;

    /**
     * Last DownloadItem read from a result bundle; it is overwritten on every result, including
     * with null when the bundle has none.
     */
    private DownloadItem item;

    private Intent cancelCacheIntent;

    private PendingIntent pPauseCacheIntent;

    private Intent pauseCacheIntent;

    private PendingIntent pResumeCacheIntent;

    private Intent resumeCacheIntent;

    private PendingIntent pCancelCacheIntent;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Title of the last non-null item with slashes removed; it is the notification text for
     * progress, pause, error and success.
     */
    private String fileName;

    public CacheReceiver(@NonNull Context context, Handler handler) {
        super(handler);
        this.context = context;
        this.helper = Helper.getInstance(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.db = SQLite.getInstance(context);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Creating one with an id that already exists keeps the
        // existing channel, so building a receiver again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_cache_progress", Constant.NOTIFICATION_CHANNEL_CACHE_PROGRESS_NAME, NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        createPendingIntents();
    }

    /**
     * Runs once from the constructor, while item has not yet been assigned, so the extras hold the
     * field's value at that moment. The three PendingIntents share request code 1 and flags 0 but
     * have different actions. Intents that differ in action are not equal for PendingIntent
     * matching, so the three stay separate.
     */
    private void createPendingIntents() {
        cancelCacheIntent = new Intent(context, CacheService.class);
        cancelCacheIntent.setAction("cancel_action");
        cancelCacheIntent.putExtra("download_item", item);
        pCancelCacheIntent = PendingIntent.getService(context, 1, cancelCacheIntent, 0);

        pauseCacheIntent = new Intent(context, CacheService.class);
        pauseCacheIntent.setAction("pause_action");
        pauseCacheIntent.putExtra("download_item", item);
        pPauseCacheIntent = PendingIntent.getService(context, 1, pauseCacheIntent, 0);

        resumeCacheIntent = new Intent(context, CacheService.class);
        resumeCacheIntent.setAction("resume_action");
        resumeCacheIntent.putExtra("download_item", item);
        pResumeCacheIntent = PendingIntent.getService(context, 1, resumeCacheIntent, 0);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // new Handler() binds to the looper of the thread that runs onReceiveResult, so the
        // dispatch below runs later as a message on that same thread.
        new Handler().post(() -> {
            item = resultData.getParcelable("download_item");
            long progress = resultData.getLong("current_download_progress");
            boolean isSuccessDownload = resultData.getBoolean("is_success_download", false);
            if (item != null) {
                // Removes every slash, for example "a/b c" becomes "ab c".
                fileName = item.getTitle().replace("/", "");
            }
            // Result codes sent by CacheService
            if (resultCode == Constant.RECEIVER_UPDATE_PROGRESS) {
                showNotifCacheProgress(progress);
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_ERROR) {
                showNotifCacheError();
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_CANCEL) {
                cancelCacheNotif();
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_RESUME) {
                // Resume reuses the progress view, so the bar reappears with the pause button in
                // place of resume.
                showNotifCacheProgress(progress);
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_PAUSE) {
                showNotifCachePause(progress);
            } else if (resultCode == Constant.RECEIVER_WAIT) {
                showNotifWait();
            }
        });
    }

    /**
     * Shows an indeterminate bar with only a cancel button. It is not ongoing, so the user can
     * swipe it away. If a counter preference is absent, that side of the caption falls back to 1.
     */
    private void showNotifWait() {
        String txt_wait_caching = context.getResources().getString(R.string.txt_wait_caching);
        int lastCachedCount = preferences.getInt(Constant.pref_last_cached_count, 1);
        int cachingCount = preferences.getInt(Constant.pref_total_caching_count, 1);
        String title = txt_wait_caching + " " + lastCachedCount + "/" + cachingCount;
        notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                .setProgress(100, 0, true)
                .setContentTitle(title)
                .setOngoing(false)
                .addAction(R.drawable.ic_stop, context.getResources().getString(R.string.txt_cancel), pCancelCacheIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download);


        notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());
    }

    /**
     * Deletes every cached row one uid at a time, then resets the counters to 1 done of 0 total. A
     * later waiting or progress caption then reads "1/0" until the total is written again.
     */
    private void clearCachedList() {
        List<DownloadItem> items = db.getCacheItemList();
        for (DownloadItem downloadItem : items) {
            db.deleteCacheItem(downloadItem.getUid());
        }
        preferences.edit().putInt(Constant.pref_last_cached_count, 1).putInt(Constant.pref_total_caching_count, 0).apply();
    }

    private void cancelCacheNotif() {
        notificationManager.cancel(Constant.NOTIFICATION_CACHE_PROGRESS_ID);
    }

    /**
     * Same layout as the progress notification, but with a resume button in place of pause. It
     * stays ongoing, so a paused job cannot be swiped away. Progress is cast to int against a
     * maximum of 100.
     */
    private void showNotifCachePause(long progress) {
        String txt_caching = context.getResources().getString(R.string.txt_caching);
        int lastCachedCount = preferences.getInt(Constant.pref_last_cached_count, 1);
        int cachingCount = preferences.getInt(Constant.pref_total_caching_count, 1);
        String title = txt_caching + " " + lastCachedCount + "/" + cachingCount;
        notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                .setProgress(100, (int) progress, false)
                .setContentTitle(title)
                .setContentText(fileName)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop, context.getResources().getString(R.string.txt_cancel), pCancelCacheIntent)
                .addAction(R.drawable.ic_play, context.getResources().getString(R.string.txt_resume), pResumeCacheIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download);


        notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());
    }

    private void showNotifCacheError() {
        // Clears the progress notification first. The error notice then reuses the same id, so it
        // takes that slot without progress bar or buttons.
        notificationManager.cancel(Constant.NOTIFICATION_CACHE_PROGRESS_ID);
        String title = context.getResources().getString(R.string.toast_cache_error);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                .setContentTitle(title)
                .setContentText(fileName.replace(".letvid", ""))
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_error);

        notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());
    }

    private void showNotifCacheProgress(long progress) {
        // Only an exact 100 counts as done. For example, 99 still draws a 99/100 bar with pause,
        // and 100 switches to the success notice.
        if (progress == 100) {
            showNotifCacheSuccess();
        } else {

            String txt_caching = context.getResources().getString(R.string.txt_caching);
            int lastCachedCount = preferences.getInt(Constant.pref_last_cached_count, 1);
            int cachingCount = preferences.getInt(Constant.pref_total_caching_count, 1);
            // For example, with 2 done and 5 in total the caption reads "<caching text> 2/5".
            String title = txt_caching + " " + lastCachedCount + "/" + cachingCount;
            notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                    .setProgress(100, (int) progress, false)
                    .setContentTitle(title)
                    .setContentText(fileName)
                    .setOngoing(true)
                    .addAction(R.drawable.ic_stop, context.getResources().getString(R.string.txt_cancel), pCancelCacheIntent)
                    .addAction(R.drawable.ic_pause, context.getResources().getString(R.string.txt_pause), pPauseCacheIntent)
                    .setSmallIcon(android.R.drawable.stat_sys_download);


            notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());
        }
    }

    private void showNotifCacheSuccess() {
        // Posts the success notice in the progress slot, then moves the done counter forward. For
        // example, 2 becomes 3, so the next item's progress title reads 3/5. apply() writes
        // asynchronously, but the in-memory value is updated at once for the next read.
        notificationManager.cancel(Constant.NOTIFICATION_CACHE_PROGRESS_ID);
        String title = context.getResources().getString(R.string.toast_cache_successful);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                .setContentTitle(title)
                .setContentText(fileName.replace(".letvid", ""))
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_success);
        notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());
        int lastCachedCount = preferences.getInt(Constant.pref_last_cached_count, 1);
        preferences.edit().putInt(Constant.pref_last_cached_count, lastCachedCount + 1).apply();
        Log.e(TAG, "showNotifCacheSuccess size: " + db.getCacheItemList().size());
    }
}
