/*
 * Shows one online video with its related videos, and plays it either in the embedded JzvdStd
 * player or, in music mode, through the bound AudioService. onCreate takes the page URL from a
 * shared text link, from the item AudioPlaylistHolder reports as playing, or from intent extras.
 * checkVideo then either reuses a StreamInfo cached in VideoHistoryHolder or has loadVideo extract
 * it on an IO thread; both paths end in setVideo, which fills the related list and starts
 * playback. The service connection is opened in onStart and released in onStop. A receiver on
 * "action_audio" feeds progress ticks and play state back into the player controls.
 */
package com.valnerix.youtube.project.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.adapter.InfoItemAdapter;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.cons.HeaderType;
import com.valnerix.youtube.project.cons.UiState;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.dialog.DownloadDialog;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.holder.AudioPlaylistHolder;
import com.valnerix.youtube.project.holder.VideoHistoryHolder;
import com.valnerix.youtube.project.listener.InfoItemListener;
import com.valnerix.youtube.project.listener.MusicModeListener;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.model.VideoHistoryModel;
import com.valnerix.youtube.project.newpipe_util.ExtractorHelper;
import com.valnerix.youtube.project.service.AudioService;
import com.valnerix.youtube.project.service.PopupPlayerService;
import com.valnerix.youtube.project.util.AccountUtil;
import com.valnerix.youtube.project.util.Event;
import com.valnerix.youtube.project.util.RequestTask;
import com.google.android.gms.ads.AdView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class VideoDetailActivity extends AppCompatActivity implements InfoItemListener,
        View.OnClickListener, MusicModeListener , Observer {

    private final String TAG = VideoDetailActivity.class.getSimpleName();
    /**
     * Rebuilt by setRelatedVideos on every setVideo call; setVideo then hands it the stream URL
     * and the music mode listener, so it must exist before that loop runs.
     */
    private InfoItemAdapter adapter;
    private Button tryAgain;
    private int lastBuffer;
    /**
     * Length of the current stream in milliseconds; it is the seek bar maximum and the right half
     * of the "elapsed / total" text.
     */
    private int totalDurationMillis;
    /**
     * sourceUrl is the page URL, used as the key for history lookups and for extraction; url is
     * the direct playable stream URL picked in setVideo and passed to the player.
     */
    private String name, sourceUrl, url;
    private ProgressBar loading;
    private VideoHistoryHolder videoHistoryHolder;
    private LinearLayoutManager llm;
    private SharedPreferences pref;
    /**
     * Holds the latest extraction subscription; loadVideo and getNext overwrite it, and onDestroy
     * disposes whichever one is current.
     */
    private Disposable streamInfoDisposable;
    private SQLite db;
    private JzvdStd videoView;
    private AdView bannerView;
    private RecyclerView rvRelated;
    /**
     * The StreamInfo currently shown; startMusicService, startVideo, checkIsArchive and getNext
     * all read it, so they may only run after setVideo has set it.
     */
    private StreamInfo result;
    /**
     * mBound follows the service connection callbacks so onStop unbinds only when a binding
     * exists; isPlayingVideo follows the player's playing and paused callbacks.
     */
    private boolean mBound, isPlayingVideo;
    /**
     * Null until onServiceConnected runs, then the bound service instance used for seeking, pause,
     * resume, next and previous.
     */
    private AudioService audioService;
    private Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_detail);

        initHelper();
        initComp();
        setOnClickListeners(tryAgain,
                videoView.mPlayPauseBtn, videoView.mNextBtn, videoView.mPrevBtn);

        // While the user drags, only the time text follows the thumb; the actual seek is sent to
        // the audio service on release.
        videoView.mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check ignores programmatic setProgress calls from setProgressMs,
                // which write the text themselves.
                if (fromUser) {
                    videoView.durationTextView.setText(
                            Helper.makeShortTimeString(VideoDetailActivity.this, progress)
                                    + " / "
                                    + Helper.makeShortTimeString(
                                    VideoDetailActivity.this, totalDurationMillis));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                videoView.mSecAction.setVisibility(View.INVISIBLE);
                // While this flag is set, setProgressMs stops moving the thumb, so incoming ticks
                // don't pull it out from under the finger.
                isTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                videoView.mSecAction.setVisibility(View.VISIBLE);
                isTracking = false;
                // The seek bar max is totalDurationMillis, so the progress handed to playHere is a
                // position in milliseconds.
                audioService.playHere(seekBar.getProgress());
            }
        });

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Text shared from another app: the shared link becomes the source URL.
        if (action != null && action.equals(Intent.ACTION_SEND) && type != null && type.equals("text/plain")) {
            getDataFromCopiedLink(intent);
            // getDataFromCopiedLink finishes the activity on a rejected link; returning here keeps
            // checkVideo from running on it.
            if (isFinishing()) {
                return;
            }
        }  else if (action != null && action.equals("action_open_app") &&
                AudioPlaylistHolder.getInstance(this).getItemPlaying() != null) {
            sourceUrl = AudioPlaylistHolder.getInstance(this).getItemPlaying().getSourceUrl();
            name = AudioPlaylistHolder.getInstance(this).getItemPlaying().getTitle();
        } else {
            getDataFromBundle();
        }

        checkVideo();
    }

    private void getDataFromCopiedLink(Intent intent) {
        sourceUrl = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (sourceUrl == null ||
                !((sourceUrl.startsWith("https://www.youtube.com/watch?v=")
                        || sourceUrl.startsWith("https://youtu.be/"))
                        && Helper.isReadWritePermissionGranted(this))) {
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();

            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private boolean isTracking = false;
    /**
     * Applies a playback position from the service. Secondary progress always follows it, while
     * the thumb and the time text are held while the user drags.
     */
    private void setProgressMs(int progress) {
        if (!isTracking) {
            videoView.mSeekbar.setProgress(progress);
            videoView.durationTextView.setText(Helper.makeShortTimeString(this, progress)
                    + " / " + Helper.makeShortTimeString(this, totalDurationMillis));
        }
        videoView.mSeekbar.setSecondaryProgress(progress);
    }

    private void showAds() {
    }

    private void initHelper() {
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        db = SQLite.getInstance(getApplicationContext());
        videoHistoryHolder = VideoHistoryHolder.getInstance(this);
    }

    /**
     * Looks for a history entry whose URL equals sourceUrl and has at least one video stream. The
     * first such entry starts a RequestTask on its first stream URL and returns. Entries without
     * video streams are passed over, and if none qualifies, the method falls through to loadVideo.
     */
    private void checkVideo() {
        videoView.mMusicModeBg.setVisibility(View.GONE);

        // An empty history means nothing can be reused, so it goes straight to extraction.
        if (videoHistoryHolder.getVideos().size() == 0) {
            loadVideo();
        } else {
            for (VideoHistoryModel model : videoHistoryHolder.getVideos()) {
                if (model.getUrl().equals(sourceUrl)) {
                    RequestTask task = new RequestTask(this) {

                        @Override
                        protected void onPostExecute(Integer integer) {
                            super.onPostExecute(integer);

                            // The cached info is reused only when the task reports HTTP 200 and
                            // the cached related list is non-empty; otherwise it is fetched again.
                            if (integer == HttpURLConnection.HTTP_OK && !model.getStreamInfo().getRelatedStreams().isEmpty()) {
                                setVideo(model.getStreamInfo());
                            } else {
                                loadVideo();
                            }
                        }
                    };

                    if (model.getStreamInfo().getVideoStreams().size() > 0) {
                        task.execute(model.getStreamInfo().getVideoStreams().get(0).url);
                        // Returning here keeps the loadVideo call after the loop from starting a
                        // second fetch while the task runs.
                        return;
                    }
                }
            }

            loadVideo();
        }
    }

    private void getDataFromBundle() {
        sourceUrl = getIntent().getStringExtra("source_url");
        name = getIntent().getStringExtra("name");
    }

    private void getDataFromStream(InfoItem item) {
        sourceUrl = item.getUrl();
        name = item.getName();
    }

    private void initComp() {
        videoView = findViewById(R.id.jz_video);
        loading = findViewById(R.id.loading_);
        bannerView = findViewById(R.id.section_ads);
        tryAgain = findViewById(R.id.try_again);
        llm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rvRelated = findViewById(R.id.rv_related);
        rvRelated.setLayoutManager(llm);
    }

    @Override
    public void onBackPressed() {
        // Jzvd.backPress returns true when the player handled back itself, such as leaving full
        // screen; then the activity stays open.
        if (Jzvd.backPress()) {
            return;
        }

        exit();
    }

    /**
     * Finishes with the exit animation and reopens MainActivity in place of this screen.
     */
    private void exit() {
        finish();
        overridePendingTransition(0, R.anim.exit);
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Switches to audio-only mode. It needs result to hold at least one audio stream, because it
     * takes the first one with get(0).
     */
    private void startMusicService() {
        // Disable clicks on the whole player
        setClickable(videoView, false);
        // Turn on click on music controller
        videoView.mPlayPauseBtn.setClickable(true);
        videoView.mNextBtn.setClickable(true);
        videoView.mPrevBtn.setClickable(true);
        // Set correct icon for play pause button
        if (!AudioService.isPlaying) {
            videoView.mPlayPauseBtn.setImageResource(R.drawable.ic_play_white);
        }

        AudioStream audioStream = result.getAudioStreams().get(0);

        DownloadItem downloadItem = new DownloadItem();
        downloadItem.setUrl(audioStream.url);
        downloadItem.setSourceUrl(sourceUrl);
        downloadItem.setTitle(result.getName());
        downloadItem.setDuration(result.getDuration());
        downloadItem.setThumbnail(result.getThumbnailUrl());
        downloadItem.setStreamInfo(result);

        Log.e(TAG, "url service: " + AudioService.url);
        Log.e(TAG, "url activity: " + audioStream.url);

        // Check if play a new music
        if (AudioService.url == null || !AudioService.title.equals(result.getName())) {
            // Passes the embedded player's current position so the audio picks up where the video
            // was.
            AudioService.getInstance().startMusicService(this, downloadItem, videoView.getCurrentPositionWhenPlaying());
            videoView.mPlayPauseBtn.setImageResource(R.drawable.ic_pause_white);
        }

        // The embedded and popup players are stopped so that only the audio service plays.
        // Registering as observer lets playlist changes refresh the previous button through
        // update.
        Jzvd.releaseAllVideos();
        stopPopupVideoService();
        AudioPlaylistHolder.getInstance(this).addObserver(this);

        setPrevStatus();

        // Change UI state
        videoView.bottomContainer.setVisibility(View.INVISIBLE);
        videoView.topContainer.setVisibility(View.INVISIBLE);
        videoView.startButton.setVisibility(View.INVISIBLE);
        videoView.mMusicModeBg.setVisibility(View.VISIBLE);
    }

    /**
     * Previous is drawn fully opaque only when a playing item exists with a uid above 0 and the
     * playlist size isn't exactly 1; otherwise it is dimmed to 0.2. This only changes the look,
     * and onClick checks the uid again.
     */
    private void setPrevStatus() {
        if (AudioPlaylistHolder.getInstance(this).getItemPlaying() != null &&
                AudioPlaylistHolder.getInstance(this).getItemPlaying().getUid() > 0 &&
                AudioPlaylistHolder.getInstance(this).getPlaylist().size() != 1) {
            videoView.mPrevBtn.setAlpha(1f); // Turn on
        } else {
            videoView.mPrevBtn.setAlpha(0.2f); // Turn off
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Not exported, so the receiver gets no broadcasts from other apps; it is paired with
        // unregisterReceiver in onStop.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("action_audio"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent intent = new Intent(this, AudioService.class);
        // BIND_AUTO_CREATE creates the audio service if it is not running; audioService is set
        // later in onServiceConnected.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        unregisterReceiver(receiver);

        if (mBound) {
            unbindService(mConnection);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Disposing the pending extraction stops its callbacks from reaching a destroyed activity.
        if (streamInfoDisposable != null) {
            streamInfoDisposable.dispose();
        }
        AudioPlaylistHolder.getInstance(this).deleteObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // When the popup player service is running, the embedded player is left alone; otherwise
        // Jzvd pauses the current playback.
        if (!Helper.isServiceRunning(PopupPlayerService.class, this)) {
            Jzvd.goOnPlayOnPause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Extracts stream info on an IO thread and delivers it on the main thread; success goes to
     * setVideo. Any error shows its message. A reCaptcha message opens AccountUtil.refreshPage,
     * and checkVideo runs again after that dialog closes.
     */
    private void loadVideo() {
        Log.e(TAG, "loadVideo: " + sourceUrl);
        setUi(UiState.SHOW_LOADING);

        streamInfoDisposable = ExtractorHelper
                .getStreamInfo(ServiceList.YouTube.getServiceId(), sourceUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setVideo, e -> {
                    Log.e(TAG, "onError: " + e.getMessage());
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();

                    if ("reCaptcha Challenge requested".equals(e.getMessage())) {
                        AccountUtil.refreshPage(this, sourceUrl, dialog -> checkVideo());
                    }
                });
    }

    private void setRelatedVideos(StreamInfo result) {
        // An empty related list shows a toast and the try again button, but the adapter below is
        // still built so the detail header still appears.
        if (result.getRelatedStreams().isEmpty()) {
            Toast.makeText(this, R.string.toast_related_videos_parse_error, Toast.LENGTH_SHORT).show();
            tryAgain.setVisibility(View.VISIBLE); // Show try again button
        }

        // Header data for the detail header type; the adapter receives it along with the related
        // items.
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", result);
        bundle.putInt("header_type", HeaderType.TYPE_DETAIL_HEAD);

        bundle.putString("name", result.getName());
        bundle.putString("source_url", result.getUrl());
        bundle.putString("uploader_url", result.getUploaderUrl());
        bundle.putString("uploader_name", result.getUploaderName());
        bundle.putString("uploader_cover", result.getUploaderAvatarUrl());
        bundle.putLong("like_count", result.getLikeCount());
        bundle.putLong("dislike_count", result.getDislikeCount());
        bundle.putString("description", result.getDescription().getContent());
        bundle.putString("thumbnail", result.getThumbnailUrl());
        bundle.putLong("duration", result.getDuration());
        bundle.putLong("count_view", result.getViewCount());

        adapter = new InfoItemAdapter(this,
                result.getRelatedStreams(), true, false, false, bundle, this);
        rvRelated.setAdapter(adapter);
    }

    /**
     * Every path that yields stream info ends here: cache, network, the next related item or the
     * MP_NEXT broadcast. It stores the result, shows the list and records the entry in history.
     */
    private void setVideo(StreamInfo result) {
        this.result = result;
        sourceUrl = result.getUrl();
        name = result.getName();
        showAds();
        setUi(UiState.SHOW_TREND);
        setRelatedVideos(result);

        // The history entry lets checkVideo reuse this info later and lets checkIsArchive skip it
        // when the next video is picked.
        videoHistoryHolder.addStreamInfo(new VideoHistoryModel(sourceUrl, name, result));
        Glide.with(getApplicationContext())
                .load(result.getThumbnailUrl())
                .centerInside()
                .skipMemoryCache(false)
                .into(videoView.thumbImageView);

        // Set URL on adapter
        for (VideoStream videoStream : result.getVideoStreams()) {
            if (videoStream.isVideoOnly) {
                continue;
            }

            url = videoStream.url;
            adapter.setVideoUrl(videoStream.url);
            adapter.setMusicModeListener(this);

            // Calculate total duration to millis
            totalDurationMillis = (int) result.getDuration() * 1000;
            videoView.mSeekbar.setMax(totalDurationMillis);
            setProgressMs(0);

            // The music mode preference decides between audio-only and video playback.
            if (pref.getBoolean(Constant.pref_music_mode, false)) {
                startMusicService();
            } else {
                startVideo();
            }

            break;
        }
    }

    /**
     * Video mode: it stops any notification-backed audio and the popup player, then makes the
     * whole player clickable again and restores its containers.
     */
    private void startVideo() {
        stopLastPlayingAudio();
        stopPopupVideoService();

        // Turn on click on play controller
        setClickable(videoView, true);
        videoView.customActions.setVisibility(View.GONE);
        videoView.bottomContainer.setVisibility(View.VISIBLE);
        videoView.topContainer.setVisibility(View.VISIBLE);
        videoView.startButton.setVisibility(View.VISIBLE);
        videoView.mMusicModeBg.setVisibility(View.INVISIBLE);

        videoView.setUp(url, result.getName());
        videoView.startVideo();

        // A repeat state of -1 means the preference was never set.
        if (pref.getInt(Constant.pref_repeat_state, -1) != -1) {
            videoView.startVideo();
        }

        videoView.setOnStateChangeListener(new Jzvd.OnStateChangeListener() {
            @Override
            public void onComplete() {
                // A value of 0 plays the next unseen related video, starting at index 1. A value
                // of 1 replays this one, and any other value does nothing.
                int value = pref.getInt(Constant.pref_repeat_state, -1);

                // 0: play next related video, 1: repeat current video
                switch (value) {
                    case 0:
                        getNext(1);
                        break;
                    case 1:
                        videoView.replayVideo();
                        break;
                }
            }

            @Override
            public void onPlaying() {
                isPlayingVideo = true;
                // Audio is stopped whenever video starts playing, so the two never sound at once.
                stopLastPlayingAudio();
            }

            @Override
            public void onPause() {
                isPlayingVideo = false;
            }
        });
    }

    /**
     * Recursively sets clickability on the whole view tree. startMusicService disables everything
     * and then turns on just the three music buttons.
     */
    public void setClickable(View view, boolean enable) {
        if (view == null)
            return;

        view.setClickable(enable);

        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int childIndex = 0; childIndex < group.getChildCount(); childIndex++) {
                setClickable(group.getChildAt(childIndex), enable);
            }
        }
    }

    /**
     * Compares related item i with history entries by name, not by URL; true means it was shown
     * before.
     */
    private boolean checkIsArchive(int i) {
        List<VideoHistoryModel> array = VideoHistoryHolder.getInstance(this).getVideos();

        for (VideoHistoryModel videoHistoryModel : array) {
            if (videoHistoryModel.getName().equals(result.getRelatedStreams().get(i).getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the related list from index i, skipping items already in history and items that aren't
     * video streams; i % size wraps back to the start. With 5 items, getNext(1) tries indices 1 to
     * 4, then i=5 maps to index 0, and i=6 stops. A failed fetch, other than a reCaptcha, moves on
     * to i+1.
     */
    private void getNext(int i) {
        Log.e(TAG, "getNextItem: size " + VideoHistoryHolder.getInstance(this).getVideos().size());
        // tries each related video once, from i on and then from the first one
        int size = result.getRelatedStreams().size();
        if (i > size) {
            return;
        }

        InfoItem related = result.getRelatedStreams().get(i % size);
        if (checkIsArchive(i % size)) {
            getNext(i + 1);
        } else if (related instanceof StreamInfoItem && ((StreamInfoItem) related).getStreamType() == StreamType.VIDEO_STREAM){
            streamInfoDisposable = ExtractorHelper
                    .getStreamInfo(ServiceList.YouTube.getServiceId(),
                            related.getUrl())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::setVideo, e -> {
                        Log.e(TAG, "onError: " + e.getMessage());
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();

                        if ("reCaptcha Challenge requested".equals(e.getMessage())) {
                            AccountUtil.refreshPage(this, sourceUrl, dialog -> checkVideo());
                        } else {
                            getNext(i + 1);
                        }
                    });
        } else {
            getNext(i + 1);
        }
    }

    private void stopPopupVideoService() {
        stopService(new Intent(this, PopupPlayerService.class));
    }

    /**
     * Stops the audio service only while its notification is showing.
     */
    private void stopLastPlayingAudio() {
        if (AudioService.isShowingNotification) {
            audioService.stopMusicService(this);
        }
    }

    /**
     * The loading state hides the list and the try again button, clears the title, blacks out the
     * thumbnail and hides the start button. Any other state reveals the list and hides both
     * spinners, and leaves the try again button as it is.
     */
    public void setUi(UiState state) {
        switch (state) {
            case SHOW_LOADING:
                rvRelated.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                tryAgain.setVisibility(View.GONE); // Hide button
                videoView.titleTextView.setText("");
                videoView.thumbImageView.setImageResource(R.color.colorBlack);
                videoView.startButton.setVisibility(View.INVISIBLE);
                videoView.loadingProgressBar.setVisibility(View.VISIBLE);
                videoView.mMusicModeBg.setVisibility(View.INVISIBLE);
                break;
            default:
                rvRelated.setVisibility(View.VISIBLE);
                loading.setVisibility(View.INVISIBLE);
                videoView.loadingProgressBar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Music-mode controls and retry. Play/pause toggles by the service's static isPlaying
        // flag; the icon then changes through the MP_PAUSE and MP_RESUME broadcasts.
        switch (view.getId()) {
            case R.id.try_again:
                loadVideo();
                break;
            case R.id.btn_play_pause:
                if (!AudioService.isPlaying) {
                    audioService.resume();
                } else {
                    audioService.pause();
                }
                break;
            case R.id.btn_prev:
                // Previous requires the playing item's uid to be above 0.
                if (AudioPlaylistHolder.getInstance(this).getItemPlaying().getUid() > 0) {
                    setUi(UiState.SHOW_LOADING);
                    audioService.playPrev();
                }
                break;
            case R.id.btn_next:
                // The loading state stays until an MP_NEXT broadcast brings the new info to
                // setVideo.
                setUi(UiState.SHOW_LOADING);
                audioService.playNext();
                break;
        }
    }

    @Override
    public void onClickStreamItem(List<InfoItem> items, int position) {
        StreamInfoItem item = ((StreamInfoItem) items.get(position));

        if (item.getStreamType() == StreamType.VIDEO_STREAM) {
            if (AudioPlaylistHolder.getInstance(this).getItemPlaying() != null &&
                    !item.getName().equals(AudioPlaylistHolder.getInstance(this).getItemPlaying().getTitle())) {
                AudioPlaylistHolder.getInstance(this).setPlaylist(new ArrayList<>());
                AudioPlaylistHolder.getInstance(this).setItemPlaying(new DownloadItem(-1));
            }

            getDataFromStream(items.get(position));
            checkVideo();
        } else {
            Toast.makeText(this, R.string.toast_accept_only_video_stream, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClickPlaylistItem(List<InfoItem> items, int position) {

    }

    /**
     * Opens the download dialog with only the item's page URL as its argument.
     */
    @Override
    public void onClickDownload(List<InfoItem> items, int position, View view) {
        StreamInfoItem item = ((StreamInfoItem) items.get(position));

        DownloadDialog dialog = new DownloadDialog();

        Bundle bundle = new Bundle();
        bundle.putString("source_url", item.getUrl());

        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    /**
     * Popup menu for a related item; the share action sends the item URL as plain text through a
     * chooser.
     */
    @Override
    public void onClickStreamItemAction(List<InfoItem> items, int position, View view) {
        StreamInfoItem item = ((StreamInfoItem) items.get(position));

        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_online_video, popup.getMenu());
        popup.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.action_share:
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, item.getUrl());
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.txt_share_with)));

                    return true;
            }

            return false;
        });
        popup.show();
    }

    /**
     * Leaves for MainActivity, then posts the clicked channel item on the EventBus 100 ms later.
     */
    @Override
    public void onClickChannelItem(List<InfoItem> items, int position) {
        exit();

        new Handler().postDelayed(() ->
                EventBus.getDefault().post(items.get(position)), 100);
    }

    /**
     * Called from the adapter when the mode is switched; it reads the preference again to pick
     * audio or video.
     */
    @Override
    public void change() {
        if (pref.getBoolean(Constant.pref_music_mode, false)) {
            startMusicService();
        } else {
            startVideo();
        }
    }

    /**
     * The playlist holder changed, so the previous button's enabled look is recomputed.
     */
    @Override
    public void update(Observable o, Object arg) {
        setPrevStatus();
    }

    /**
     * Gives access to the bound AudioService and keeps mBound in step with the connection.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AudioService, cast the IBinder and get the service instance
            AudioService.MusicServiceBinder binder = (AudioService.MusicServiceBinder) service;
            audioService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Applies audio service events to the player UI. MP_TICK moves progress only when the position
     * is above 0, which is also the default when the extra is missing. MP_NEXT shows loading, sets
     * the pause icon and hands the StreamInfo from the "download_item" extra to setVideo.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                event = (Event) intent.getSerializableExtra("command");
                switch (event) {
                    case MP_TICK:
                        int playingPosiMs = intent.getIntExtra("playing_ms", 0);
                        if (playingPosiMs > 0) {
                            setProgressMs(playingPosiMs);
                        }
                        break;
                    case MP_PAUSE:
                        videoView.mPlayPauseBtn.setImageResource(R.drawable.ic_play_white);
                        break;
                    case MP_RESUME:
                        videoView.mPlayPauseBtn.setImageResource(R.drawable.ic_pause_white);
                        break;
                    case MP_NEXT:
                        setUi(UiState.SHOW_LOADING);
                        videoView.mPlayPauseBtn.setImageResource(R.drawable.ic_pause_white);
                        setVideo((StreamInfo) intent.getSerializableExtra("download_item"));
                        break;
                }
            }
        }
    };
}
