/*
 * Shows per-download notifications, each keyed by an id that the sender puts in the result bundle,
 * so several downloads can hold separate notifications at once. A download result draws or updates
 * a byte-based progress bar, a finish result swaps it for a completion notice, and a cancel result
 * removes it. One builder field is shared across all ids and is reused for each progress update.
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

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.helper.Helper;

public class DownloadReceiver extends ResultReceiver {

    private static final String CHANNEL_ID = "download_notif";
    private static final CharSequence CHANNEL_NAME = "downloadd";
    private static final String TAG = "DownloadReceiver";

    @NonNull
    private final Context context;
    @NonNull
    private final Helper helper;

    @NonNull
    private final SharedPreferences pref;

    private final NotificationManagerCompat notificationManager;
    /**
     * Shared by every id. showNotifFinish replaces it with a completion builder, and the next
     * progress update reuses that one, overwriting its title, text, ongoing flag, progress and
     * icon.
     */
    private  NotificationCompat.Builder mBuilder ;

    private Intent cancelDownIntent;

    private PendingIntent pPauseDownIntent;

    private Intent pauseDownIntent;

    private PendingIntent pResumeDownIntent;

    private Intent resumeDownIntent;

    private PendingIntent pCancelDownIntent;

    private String fileName;

    public DownloadReceiver(@NonNull Context context, Handler handler) {
        super(handler);
        this.context = context;
        this.helper = Helper.getInstance(context);
         pref= PreferenceManager.getDefaultSharedPreferences(context);
        notificationManager = NotificationManagerCompat.from(context);
        mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
        }
        createPendingIntents();
    }

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // The dispatch is posted to the looper of the thread that runs onReceiveResult, so it
        // happens after this call returns. Result codes other than the three listed are ignored.
        new Handler().post(() -> {
            if(resultCode== Constant.result_code_receiver_download)
            {
                showNotifDownload(resultData);
            }
            else if(resultCode ==Constant.result_code_receiver_finish)
            {
                showNotifFinish(resultData);
            }

            else if(resultCode ==Constant.result_code_receiver_cancel)
            {
                int id=resultData.getInt(Constant.notif_id);
                hideNotif(id);
            }
        });
    }

    private void createPendingIntents() {
    }


    private void cancelNotif(int id)
    {
        notificationManager.cancel(id);
    }

    private void cancelAllNotif()
    {
        // Removes all notifications posted by this app, not only the download ones.
        notificationManager.cancelAll();
    }

    private void hideNotif(int id)
    {
        notificationManager.cancel(id);
    }

    private void showNotifFinish(Bundle bundle)
    {
        int id=bundle.getInt(Constant.notif_id);
        String message = bundle.getString(Constant.notif_title);
        // Clears the progress notification under this id before posting the completion notice
        // under the same id.
        cancelNotif(id);

        mBuilder  = new NotificationCompat.Builder(context,  CHANNEL_ID)
                .setContentTitle("Complete!")
                .setContentText(message)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_success)
                .setPriority(NotificationCompat.PRIORITY_LOW);


        notificationManager.notify(id, mBuilder.build());
    }

        /**
         * Progress and total are ints read from the bundle, so the bar is drawn as progress out of
         * total_byte. For example, 500 of 2000 fills a quarter. A progress of 0 shows an
         * indeterminate bar instead, until the first non-zero value arrives. The text joins the
         * two byte strings with a slash.
         */
        private void showNotifDownload(Bundle bundle) {
            int id=bundle.getInt(Constant.notif_id);

            int progress=bundle.getInt(Constant.notif_progress);
            int total_byte=bundle.getInt(Constant.notif_total_byte);
            String current_byte=bundle.getString(Constant.notif_current_byte_string);
            String total_byte_string=bundle.getString(Constant.notif_total_byte_string);
            String title = bundle.getString(Constant.notif_title);

            // Safety net for a null builder; the constructor always sets one.
            if(mBuilder ==null)mBuilder =new NotificationCompat.Builder(context,CHANNEL_ID);


            mBuilder.setContentTitle("LetVid downloading")
                    .setContentText(current_byte+"/"+total_byte_string)
                    .setOngoing(true)
                    .setProgress(total_byte,progress,progress==0)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            notificationManager.notify(id, mBuilder.build());
        }
}
