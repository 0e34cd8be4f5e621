// Stand-in for the JZVD standard player (cn.jzvd.JzvdStd, in the modified form the project uses:
// with a music mode panel of play/pause, previous and next buttons, a seek bar and a time text).
// Shows its controls, thumbnail and loading circle by the player state the way the library does,
// and hides the controls a while after playing starts.
package cn.jzvd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnerix.youtube.R;

public class JzvdStd extends Jzvd {

    private static final long DISMISS_CONTROL_VIEW_DELAY = 2500;

    public ImageView thumbImageView;
    public TextView titleTextView;
    public ProgressBar loadingProgressBar;
    public LinearLayout customActions;

    public ViewGroup mMusicModeBg;
    public LinearLayout mSecAction;
    public ImageView mPlayPauseBtn, mNextBtn, mPrevBtn;
    public SeekBar mSeekbar;
    public TextView durationTextView;

    private final Runnable dismissControlView = () -> {
        if (state == STATE_PLAYING) {
            topContainer.setVisibility(View.INVISIBLE);
            bottomContainer.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.INVISIBLE);
        }
    };

    public JzvdStd(Context context) {
        super(context);
    }

    public JzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.jz_layout_std;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        thumbImageView = findViewById(R.id.jz_thumb);
        titleTextView = findViewById(R.id.jz_title);
        loadingProgressBar = findViewById(R.id.jz_loading);
        customActions = findViewById(R.id.jz_custom_actions);
        mMusicModeBg = findViewById(R.id.jz_music_mode_bg);
        mSecAction = findViewById(R.id.jz_sec_action);
        mPlayPauseBtn = findViewById(R.id.btn_play_pause);
        mNextBtn = findViewById(R.id.btn_next);
        mPrevBtn = findViewById(R.id.btn_prev);
        mSeekbar = findViewById(R.id.jz_music_seekbar);
        durationTextView = findViewById(R.id.jz_duration);
        textureViewContainer.setOnClickListener(this);
    }

    @Override
    public void setUp(String url, String title, int screen) {
        super.setUp(url, title, screen);
        titleTextView.setText(title);
    }

    @Override
    public void onStateNormal() {
        super.onStateNormal();
        cancelDismissControlViewTimer();
        setAllControlsVisibility(View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE);
    }

    @Override
    public void onStatePreparing() {
        super.onStatePreparing();
        setAllControlsVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE);
    }

    @Override
    public void onStatePlaying() {
        super.onStatePlaying();
        setAllControlsVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
        startDismissControlViewTimer();
    }

    @Override
    public void onStatePause() {
        super.onStatePause();
        cancelDismissControlViewTimer();
        setAllControlsVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
    }

    @Override
    public void onStateAutoComplete() {
        super.onStateAutoComplete();
        cancelDismissControlViewTimer();
        setAllControlsVisibility(View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE);
        progressBar.setProgress(100);
    }

    @Override
    public void onClick(View v) {
        if (v == textureViewContainer) {
            onClickUiToggle();
        } else {
            super.onClick(v);
        }
    }

    private void onClickUiToggle() {
        if (state != STATE_PLAYING && state != STATE_PAUSE) {
            return;
        }
        if (state == STATE_PLAYING && bottomContainer.getVisibility() == View.VISIBLE) {
            cancelDismissControlViewTimer();
            dismissControlView.run();
        } else {
            setAllControlsVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
            if (state == STATE_PLAYING) {
                startDismissControlViewTimer();
            }
        }
    }

    public void startDismissControlViewTimer() {
        cancelDismissControlViewTimer();
        postDelayed(dismissControlView, DISMISS_CONTROL_VIEW_DELAY);
    }

    public void cancelDismissControlViewTimer() {
        removeCallbacks(dismissControlView);
    }

    private void setAllControlsVisibility(int top, int bottom, int start, int loading, int thumb) {
        topContainer.setVisibility(top);
        bottomContainer.setVisibility(bottom);
        startButton.setVisibility(start);
        loadingProgressBar.setVisibility(loading);
        thumbImageView.setVisibility(thumb);
        startButton.setImageResource(state == STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
