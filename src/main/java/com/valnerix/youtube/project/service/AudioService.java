/*
 * Plays audio from a background Android service that is driven by intents. The helper methods
 * build intents that carry an Event command and start the service, and onStartCommand sends each
 * one to play, pause, resume or stop, or handles a notification button by its action string.
 * play() resets one reused MediaPlayer, records the item in the audio playlist holder and prepares
 * it asynchronously. onPrepared then seeks, starts playback and begins 100 ms tick broadcasts and
 * buffering updates. State changes are broadcast as "action_audio" intents with a command extra,
 * and the static url, title, isPlaying and isLoading fields are shared with other code; next and
 * previous resolve a StreamInfo, check its audio URL and restart playback through setVideo.
 */
package com.valnerix.youtube.project.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.activity.MainActivity;
import com.valnerix.youtube.project.activity.VideoDetailActivity;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.holder.AudioPlaylistHolder;
import com.valnerix.youtube.project.holder.VideoHistoryHolder;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.model.VideoHistoryModel;
import com.valnerix.youtube.project.newpipe_util.ExtractorHelper;
import com.valnerix.youtube.project.util.Event;
import com.valnerix.youtube.project.util.RequestTask;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Set to the running service in onCreate; getInstance builds a bare object only when this is
     * still null.
     */
    private static AudioService audioService;
    private final String TAG = AudioService.class.getSimpleName();

    private MediaPlayer player;
    /**
     * Set from MP_PLAY extras, with url also overwritten in setVideo; both are cleared in stop,
     * and title is the notification text.
     */
    public static String url, title;
    /**
     * Set true as soon as play() starts, before preparation, and false on pause and stop.
     */
    public static boolean isPlaying = false;
    /**
     * True from prepareAsync until onPrepared, so the MP_PREPARING broadcast still carries the
     * value left from the previous item.
     */
    public static boolean isLoading = false;
    private DownloadItem currentDownloadItem;
    /**
     * Milliseconds to seek to once prepared, read from the "duration" extra.
     */
    private long startPosition;

    private Helper helper;

    /**
     * Assigned only by the first call to one of the four command helpers, and used for the
     * playlist holder, the network check and the preferences.
     */
    private static Context context;

    private Event event;

    /**
     * Lets bound clients call methods on this instance directly, as an alternative to sending
     * intents.
     */
    private Binder mBinder = new MusicServiceBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind: ");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.e(TAG, "onRebind: ");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind: ");
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    public class MusicServiceBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    /**
     * positionMillis travels under the "duration" key and comes back as startPosition. On Android
     * O and later, startForegroundService requires a startForeground call, which play() reaches
     * through showNotification and LoadImageAsync.onPostExecute.
     */
    public void startMusicService(Context ctx, DownloadItem item, long positionMillis) {
        Log.e(TAG, "startMusicService:");
        if (context == null)
            context = ctx;

        Intent intent = new Intent(ctx, AudioService.class);
        intent.putExtra("command", Event.MP_PLAY);
        intent.putExtra("url", item.getUrl());
        intent.putExtra("title", item.getTitle());
        intent.putExtra("duration", positionMillis);
        intent.putExtra("download_item", item);
        intent.setAction("action_play");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.getApplicationContext().startService(intent);
        }
    }

    /**
     * Because the intent carries extras, onStartCommand routes it by the "command" extra and
     * ignores the action string.
     */
    public void pauseMusicService(Context ctx) {
        Log.e(TAG, "pauseMusicService:");
        if (context == null)
            context = ctx;

        Intent intent = new Intent(ctx, AudioService.class);
        intent.putExtra("command", Event.MP_PAUSE);
        intent.setAction("action_pause");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.getApplicationContext().startService(intent);
        }
    }

    public void resumeMusicService(Context ctx) {
        Log.e(TAG, "resumeMusicService:");
        if (context == null)
            context = ctx;

        Intent intent = new Intent(ctx, AudioService.class);
        intent.putExtra("command", Event.MP_RESUME);
        intent.setAction("action_play");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.getApplicationContext().startService(intent);
        }
    }

    /**
     * No intent is sent; stop runs on this object, and it returns early when this object has no
     * player.
     */
    public void stopMusicService(Context ctx) {
        Log.e(TAG, "stopMusicService:");
        if (context == null)
            context = ctx;

        Intent intent = new Intent(ctx, AudioService.class);
        intent.putExtra("command", Event.MP_STOP);
        intent.setAction("action_stop");
        stop(intent);
    }

    /**
     * Before onCreate has run, a plain instance is returned whose helpers still work because each
     * takes its own Context.
     */
    public static AudioService getInstance() {
        if (audioService == null)
            audioService = new AudioService();
        return audioService;
    }

    private Bitmap lastCoverBmp;
    private LoadImageAsync loadImageAsync;

    @Override
    public void onCreate() {
        super.onCreate();
        helper = Helper.getInstance(getApplicationContext());
        // Makes getInstance return the live service, whose player and state the helpers and
        // setVideo act on.
        audioService = this;
    }

    /**
     * Cover URL chosen by LoadImageAsync.onPreExecute; null means there is nothing to download.
     */
    private String lastCover = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // There are two intent shapes: helper intents carry a "command" Event in their extras,
        // while notification intents have no extras and are told apart by their action.
        if (intent != null) {
            if (intent.getExtras() != null) {
                event = (Event) intent.getSerializableExtra("command");

                // Only MP_PLAY carries a new item, URL, title and start position; the other
                // commands act on the current player.
                if (event.equals(Event.MP_PLAY)) {
                    currentDownloadItem = intent.getParcelableExtra("download_item");

                    url = intent.getStringExtra("url");
                    title = intent.getStringExtra("title");

                    startPosition = intent.getLongExtra("duration", 0);
                }

                if (event.equals(Event.MP_PLAY))
                    play();
                else if (event.equals(Event.MP_PAUSE))
                    pause();
                else if (event.equals(Event.MP_RESUME))
                    resume();
                else if (event.equals(Event.MP_STOP))
                    stop(intent);
            } else if (intent.getAction() != null) {
                if (intent.getAction().equals("intent_action_prev"))
                    playPrev();
                else if (intent.getAction().equals("intent_action_play")) {
                    // Toggles by the player's real state, not by the isPlaying flag.
                    if (player != null && player.isPlaying())
                        pause();
                    else if (player != null)
                        resume();
                } else if (intent.getAction().equals("intent_action_next"))
                    playNext();
                else if (intent.getAction().equals("intent_action_stop"))
                    stop(intent);
            }
        }
        // The system will not restart the service after killing the process.
        return Service.START_NOT_STICKY;
    }

    private StreamInfo result;

    /**
     * Uses the playing item's uid minus one as a playlist index, so uid 3 selects the entry at
     * index 2.
     */
    public void playPrev() {
        result = AudioPlaylistHolder.getInstance(this).getPlaylist()
                .get(AudioPlaylistHolder.getInstance(this).getItemPlaying().getUid() - 1).getStreamInfo();

        // Probes the first audio stream URL. On a 200 response the stored StreamInfo plays
        // directly; any other code extracts the page URL again through loadData.
        new RequestTask(this) {
            @Override
            protected void onPostExecute(Integer responseCode) {
                super.onPostExecute(responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "--------->>>> 200");
                    setVideo(result);
                } else {
                    Log.e(TAG, "--------->>>> Socket error");
                    loadData(result.getUrl());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result.getAudioStreams().get(0).url);
    }

    public void playNext() {
        // Starts from the newest history entry, which setVideo keeps current, and searches its
        // related streams from index 1.
        result = VideoHistoryHolder.getInstance(this).getLastVideo().getStreamInfo();
        getNextItem(1);
    }

    /**
     * Compares each non-null playlist title with the related stream at index. On the first match
     * it probes that item's audio URL, then plays it or extracts that related stream. It returns
     * true when it has handled the step, including after an exception, where it logs and loads
     * related stream 0. It returns false when no title matches, which includes an empty playlist.
     */
    private boolean checkOnPlaylist(int index) {
        for (DownloadItem di : AudioPlaylistHolder.getInstance(this).getPlaylist()) {
            if (di != null)
                try {
                    if (di.getTitle() != null)
                        if (di.getTitle().equals(result.getRelatedStreams().get(index).getName())) {

                            new RequestTask(this) {
                                @Override
                                protected void onPostExecute(Integer responseCode) {
                                    super.onPostExecute(responseCode);
                                    if (responseCode == HttpURLConnection.HTTP_OK) {
                                        Log.e(TAG, "--------->>>> 200");
                                        setVideo(di.getStreamInfo());
                                    } else {
                                        Log.e(TAG, "--------->>>> Socket error");
                                        loadData(index);
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, di.getStreamInfo().getAudioStreams().get(0).url);

                            return true;
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                    loadData(0);
                    return true;
                }
        }
        return false;
    }

    /**
     * Walks the related streams upward from index until it finds a playlist match or a plain video
     * stream. For example, if index 1 is not a video stream, it tries index 2. List.get throws
     * once index passes the end of the related list.
     */
    private void getNextItem(int index) {
        if (!checkOnPlaylist(index)) {

            InfoItem next = result.getRelatedStreams().get(index);
            if (next instanceof StreamInfoItem && ((StreamInfoItem) next).getStreamType() == StreamType.VIDEO_STREAM)
                loadData(index);
            else
                getNextItem(index + 1);
        }
    }

    /**
     * Extracts on the io scheduler and delivers on the main thread to setVideo. An error only logs
     * and shows a toast, and the returned Disposable is not kept.
     */
    @SuppressLint("CheckResult")
    private void loadData(String url) {
        ExtractorHelper.getStreamInfo(Constant.YoutubeServiceId, url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setVideo, e -> {
                    Log.e(TAG, "onError: " + e.getMessage());
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    @SuppressLint("CheckResult")
    private void loadData(int index) {
        ExtractorHelper.getStreamInfo(Constant.YoutubeServiceId, result.getRelatedStreams().get(index).getUrl())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setVideo, e -> {
                    Log.e(TAG, "onError: " + e.getMessage());
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    getNextItem(index + 1);
                });
    }

    /**
     * Records the stream in history, builds a DownloadItem from the first audio stream and replays
     * it from position 0 through an MP_PLAY intent. The MP_NEXT broadcast puts the StreamInfo
     * itself under "download_item". Its paused flag reflects the state before the new intent is
     * handled, because startService delivers asynchronously.
     */
    private void setVideo(StreamInfo result) {
        this.result = result;
        VideoHistoryHolder.getInstance(this).addStreamInfo(
                new VideoHistoryModel(result.getUrl(), result.getName(), result));
        DownloadItem item = new DownloadItem();
        item.setUrl(result.getAudioStreams().get(0).url);
        url = result.getAudioStreams().get(0).url;
        item.setSourceUrl(result.getUrl());
        item.setTitle(result.getName());
        item.setDuration(result.getDuration());
        item.setThumbnail(result.getThumbnailUrl());
        item.setStreamInfo(result);

        getInstance().startMusicService(this, item, 0);
        sendBroadcast(new Intent("action_audio")
                .putExtra("command", Event.MP_NEXT)
                .putExtra("download_item", result)
                .putExtra("audio_is_paused", !AudioService.isPlaying));
    }

    /**
     * Does nothing without a player. A released MediaPlayer cannot be reused, so the field is
     * nulled and the next play() creates a new one.
     */
    public void stop(Intent intent) {
        if (player == null)
            return;
        // Stops tick broadcasts before the player they read from is released.
        finishTimer();
        player.stop();
        player.release();
        player = null;
        url = null;
        title = null;
        isPlaying = false;
        dismissNotification();

        stopService(intent);
    }

    public void resume() {
        if (player == null)
            return;
        player.start();
        isPlaying = true;
        // Rebuilt so the play/pause action icon matches isPlaying; resume and pause both do this.
        showNotification();
        sendBroadcast(new Intent("action_audio")
                .putExtra("command", Event.MP_RESUME)
                .putExtra("download_item", currentDownloadItem)
                .putExtra("audio_is_paused", !AudioService.isPlaying));
    }

    public void pause() {
        if (player == null)
            return;
        player.pause();
        isPlaying = false;
        showNotification();
        sendBroadcast(new Intent("action_audio")
                .putExtra("command", Event.MP_PAUSE)
                .putExtra("download_item", currentDownloadItem)
                .putExtra("audio_is_paused", !AudioService.isPlaying));
    }

    /**
     * Seeks to a position in milliseconds and is ignored when no player exists.
     */
    public void playHere(int time) {
        if (player != null) {
            player.seekTo(time);
        }
    }

    private void play() {
        // isPlaying is reported true before preparation finishes.
        isPlaying = true;

        if (player == null)
            player = new MediaPlayer();

        sendBroadcast(new Intent("action_audio")
                .putExtra("command", Event.MP_PREPARING)
                .putExtra("buffer_ms", 0)
                .putExtra("download_item", currentDownloadItem)
                .putExtra("audio_is_paused", !AudioService.isPlaying)
                .putExtra("audio_is_loading", isLoading));

        try {
            // reset returns a reused player to the idle state, which setDataSource requires; a
            // failure is only logged.
            player.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }

        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            // The entry returned by addInPlaylist, not currentDownloadItem, is marked as playing,
            // and CacheService chooses the data source from the item and the stream URL.
            DownloadItem ditem = AudioPlaylistHolder.getInstance(context).addInPlaylist(currentDownloadItem);
            AudioPlaylistHolder.getInstance(context).setItemPlaying(ditem);
            player.setDataSource(CacheService.getPlayUrl(this, currentDownloadItem, url));
            // prepareAsync returns at once and playback continues in onPrepared. If any step here
            // throws, it is only logged, isLoading stays unchanged and the notification is still
            // shown.
            player.prepareAsync();
            isLoading = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        showNotification();
    }


    private Intent notifIntent;
    private PendingIntent pendingIntent;
    private TaskStackBuilder tStackBuilder;
    public static boolean isShowingNotification = false;
    private NotificationChannel mChannel;
    private NotificationManager mNotificationManager;
    /**
     * Clears the flag first, so later tick broadcasts report 0 ms; it returns early if
     * showNotification never created the manager.
     */
    private void dismissNotification() {
        isShowingNotification = false;

        if (mNotificationManager == null)
            return;
        mNotificationManager.cancel(Constant.NOTIFICATION_PLAYER_ID);
        stopForeground(true);
    }

    private Notification notif;
    private Notification.Builder builder;
    @SuppressLint("InlinedApi")
    private void showNotification() {
        isShowingNotification = true;
        // One-time setup: tapping the notification opens VideoDetailActivity with MainActivity as
        // its parent in the back stack.
        if (notifIntent == null || pendingIntent == null) {
            notifIntent = new Intent(this, VideoDetailActivity.class);
            notifIntent.setAction("action_open_app");

            tStackBuilder = TaskStackBuilder.create(this);
            tStackBuilder.addParentStack(MainActivity.class);
            tStackBuilder.addNextIntent(notifIntent);
            pendingIntent = tStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        ComponentName componentName = new ComponentName(this, AudioService.class);

        // Both actions target this service by component and carry no extras, so onStartCommand
        // routes them by action. They share request code 1 but stay distinct PendingIntents
        // because their actions differ.
        Intent playIntent = new Intent("intent_action_play");
        Intent stopIntent = new Intent("intent_action_stop");

        playIntent.setComponent(componentName);
        stopIntent.setComponent(componentName);

        PendingIntent playPendingIntent = PendingIntent
                .getService(this, 1, playIntent, 0);
        PendingIntent stopPendingIntent = PendingIntent
                .getService(this, 1, stopIntent, 0);

        // The close action is index 0 and play/pause is index 1, the one
        // setShowActionsInCompactView(1) keeps in the compact view.
        builder = new Notification.Builder(this)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_youtube)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentTitle(title)
                .setContentText(title)
                .addAction(R.drawable.ic_close_circle_white, "close", stopPendingIntent);

        builder = builder.addAction(
                isPlaying ? R.drawable.exo_icon_pause : R.drawable.exo_icon_play,
                isPlaying ? "pause" : "play",
                playPendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Built on every call; creating a channel with an existing id does not add a second
            // one.
            mChannel = new NotificationChannel(
                    "channel_player_letvid",
                    Constant.NOTIFICATION_CHANNEL_PLAYER_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            builder.setChannelId("channel_player_letvid");
            if (mNotificationManager != null)
                mNotificationManager.createNotificationChannel(mChannel);

            builder.setColorized(true);
        } else {
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
            mediaStyle.setShowActionsInCompactView(1);
            builder.setStyle(mediaStyle);
        }

        // Cancels an unfinished cover load, whose onPostExecute then does not run, so only the
        // newest builder is posted. Every new task passes isOngoing true, which leads to
        // startForeground.
        if (loadImageAsync != null && loadImageAsync.getStatus() != null && loadImageAsync.getStatus() != AsyncTask.Status.FINISHED) {
            loadImageAsync.cancel(true);
        }
        loadImageAsync = new LoadImageAsync(currentDownloadItem, true);
        loadImageAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Chooses the cover on the main thread, downloads it in the background, then builds, posts and
     * promotes the notification on the main thread.
     */
    private class LoadImageAsync extends AsyncTask {
        private boolean isOngoing;
        private DownloadItem musicItem;
        private String newCover;

        public LoadImageAsync(DownloadItem musicItem, boolean isOngoing) {
            this.isOngoing = isOngoing;
            if (musicItem != null) {
                this.musicItem = musicItem;
                this.newCover = musicItem.getThumbnail();
            }
        }

        /**
         * Net effect: lastCover becomes the item's thumbnail, becomes null when that thumbnail is
         * null or the string "null", and is left as it was when no item is given.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (lastCover == null && newCover != null) {
                lastCover = newCover;
            }
            if (lastCover != null && newCover != null && !lastCover.equals(newCover)) {
                lastCover = newCover;
            }
            if (musicItem != null && musicItem.getThumbnail() != null && musicItem.getThumbnail().equals("null")) {
                lastCover = null;
            }
            if (musicItem != null && musicItem.getThumbnail() == null) {
                lastCover = null;
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Downloads only when the network is ready and a cover URL is set. When offline or on
            // IOException, it reuses the last bitmap, so the previous cover stays visible.
            if (Helper.getInstance(context).isNetworkReady() && lastCover != null) {
                try {
                    URL url = new URL(lastCover);
                    InputStream in = url.openStream();
                    lastCoverBmp = BitmapFactory.decodeStream(in);
                    in.close();
                    builder.setLargeIcon(lastCoverBmp);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (lastCoverBmp != null) {
                        builder.setLargeIcon(lastCoverBmp);
                    }
                }
            } else if (lastCoverBmp != null) {
                builder.setLargeIcon(lastCoverBmp);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Builds and posts on the main thread; startForeground with the same id keeps the
            // service in the foreground for the current notification.
            notif = builder.build();

            mNotificationManager.notify(
                    Constant.NOTIFICATION_PLAYER_ID,
                    notif);

            if (isOngoing) {
                startForeground(Constant.NOTIFICATION_PLAYER_ID, notif);
            } else {
                stopForeground(false);
            }
        }
    }

    private Timer timer;
    private TimerTask tTask;
    /**
     * Replaces any running timer, since a cancelled Timer cannot be rescheduled. The new timer
     * fires immediately and then every 100 ms, posting MP_TICK on the main thread with mp's
     * position, or 0 while no notification is shown.
     */
    private void setDuration(MediaPlayer mp){
        finishTimer();
        timer = new Timer();
        tTask = new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Intent i = new Intent("action_audio")
                            .putExtra("command", Event.MP_TICK)
                            .putExtra("playing_ms", AudioService.isShowingNotification ? mp.getCurrentPosition() : 0)
                            .putExtra("audio_is_paused", !AudioService.isPlaying);
                    sendBroadcast(i);
                });
            }
        };
        timer.schedule(tTask, 0, 100);
    }

    /**
     * Converts buffer percent into milliseconds of the playing item's duration. For example,
     * duration 200 at 45 percent gives 200 * 1000 * 45 / 100 = 90000. Exceptions from the holder
     * are only logged.
     */
    private void setBufferPosition(){
        if (player == null)
            return;
        player.setOnBufferingUpdateListener((mp, percent) -> {
            try{
                int bufferPosition = (int) AudioPlaylistHolder.getInstance(context).getItemPlaying().getDuration() * 1000 * percent / 100;
                Intent i = new Intent("action_audio")
                        .putExtra("command", Event.MP_BUFFER)
                        .putExtra("buffer_ms", bufferPosition)
                        .putExtra("audio_is_paused", !AudioService.isPlaying);
                sendBroadcast(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * cancel stops further ticks and purge drops the cancelled tasks; the field keeps the dead
     * timer until setDuration replaces it.
     */
    private void finishTimer(){
        if (timer != null){
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek comes before start, so playback begins at startPosition; tick and buffer
        // updates begin only once prepared.
        mp.seekTo((int) startPosition);
        mp.start();
        isLoading = false;
        isPlaying = true;
        setDuration(mp);
        setBufferPosition();
        sendBroadcast(new Intent("action_audio")
                .putExtra("command", Event.MP_PREPARED)
                .putExtra("download_item", currentDownloadItem)
                .putExtra("audio_is_paused", !AudioService.isPlaying)
                .putExtra("audio_is_loading", isLoading));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat preference, with -1 when unset. A value of 1 replays from 0 through pause and
        // resume, sending both broadcasts; -1 stops paused at the start; 0 plays the next related
        // stream; any other value does nothing.
        int repeatState = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constant.pref_repeat_state, -1);
        if (repeatState == 1) {
            if (currentDownloadItem == null)
                return;
            pause();
            mp.seekTo(0);
            resume();
        } else if (repeatState == -1) {
            pause();
            mp.seekTo(0);
        } else if (repeatState == 0) {
            playNext();

        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion after the error, so an error passes
        // through the repeat logic.
        return false;
    }

}
