// Stand-in for the JZVD video player's base view (cn.jzvd.Jzvd, in the modified form the project
// uses, with OnStateChangeListener and replayVideo()): a view with a player state that moves
// through the library's flow (normal -> preparing -> prepared -> playing <-> pause -> auto
// complete) on a JZMediaInterface that decodes nothing. One player is current at a time.
package cn.jzvd;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.valnerix.youtube.R;

public abstract class Jzvd extends FrameLayout implements View.OnClickListener {

    public static final int SCREEN_NORMAL = 0;
    public static final int SCREEN_FULLSCREEN = 1;

    public static final int STATE_IDLE = -1;
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 4;
    public static final int STATE_PLAYING = 5;
    public static final int STATE_PAUSE = 6;
    public static final int STATE_AUTO_COMPLETE = 7;

    public static Jzvd CURRENT_JZVD;

    public int state = STATE_IDLE;
    public int screen = -1;
    public String url;
    public String title;
    public JZMediaInterface mediaInterface;

    public ImageView startButton;
    public SeekBar progressBar;
    public ImageView fullscreenButton;
    public ViewGroup textureViewContainer;
    public ViewGroup topContainer, bottomContainer;

    protected OnStateChangeListener onStateChangeListener;

    private ViewGroup normalParent;
    private int normalIndex;
    private ViewGroup.LayoutParams normalParams;

    public interface OnStateChangeListener {
        void onComplete();

        void onPlaying();

        void onPause();
    }

    public Jzvd(Context context) {
        super(context);
        init(context);
    }

    public Jzvd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public abstract int getLayoutId();

    public void init(Context context) {
        View.inflate(context, getLayoutId(), this);
        startButton = findViewById(R.id.jz_start);
        fullscreenButton = findViewById(R.id.jz_fullscreen);
        progressBar = findViewById(R.id.jz_bottom_seek_progress);
        bottomContainer = findViewById(R.id.jz_layout_bottom);
        topContainer = findViewById(R.id.jz_layout_top);
        textureViewContainer = findViewById(R.id.jz_surface_container);
        startButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
    }

    public static void releaseAllVideos() {
        if (CURRENT_JZVD != null) {
            CURRENT_JZVD.reset();
            CURRENT_JZVD = null;
        }
    }

    public static boolean backPress() {
        if (CURRENT_JZVD != null && CURRENT_JZVD.screen == SCREEN_FULLSCREEN) {
            CURRENT_JZVD.gotoNormal();
            return true;
        }
        return false;
    }

    public static void goOnPlayOnPause() {
        if (CURRENT_JZVD == null) {
            return;
        }
        if (CURRENT_JZVD.state == STATE_AUTO_COMPLETE || CURRENT_JZVD.state == STATE_NORMAL
                || CURRENT_JZVD.state == STATE_PREPARING) {
            releaseAllVideos();
        } else {
            CURRENT_JZVD.onStatePause();
            CURRENT_JZVD.mediaInterface.pause();
        }
    }

    public static void setCurrentJzvd(Jzvd jzvd) {
        if (CURRENT_JZVD != null && CURRENT_JZVD != jzvd) {
            CURRENT_JZVD.reset();
        }
        CURRENT_JZVD = jzvd;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        onStateChangeListener = listener;
    }

    public void setUp(String url, String title) {
        setUp(url, title, SCREEN_NORMAL);
    }

    public void setUp(String url, String title, int screen) {
        this.url = url;
        this.title = title;
        if (this.screen != SCREEN_FULLSCREEN) {
            this.screen = screen;
        }
        onStateNormal();
    }

    public void startVideo() {
        setCurrentJzvd(this);
        if (mediaInterface != null) {
            mediaInterface.release();
        }
        mediaInterface = new JZMediaInterface(this);
        onStatePreparing();
        mediaInterface.prepare();
    }

    public void replayVideo() {
        startVideo();
    }

    public void onPrepared() {
        state = STATE_PREPARED;
        mediaInterface.start();
        onStatePlaying();
    }

    public void onStateNormal() {
        state = STATE_NORMAL;
    }

    public void onStatePreparing() {
        state = STATE_PREPARING;
    }

    /**
     * Starts no progress timer in this stub, unlike JZVD, which begins progress updates when
     * playing.
     */
    public void onStatePlaying() {
        state = STATE_PLAYING;
        if (onStateChangeListener != null) {
            onStateChangeListener.onPlaying();
        }
    }

    public void onStatePause() {
        state = STATE_PAUSE;
        if (onStateChangeListener != null) {
            onStateChangeListener.onPause();
        }
    }

    public void onStateAutoComplete() {
        state = STATE_AUTO_COMPLETE;
    }

    // Called by the media engine when the media has played to its end
    public void onAutoCompletion() {
        onStateAutoComplete();
        mediaInterface.release();
        if (onStateChangeListener != null) {
            onStateChangeListener.onComplete();
        }
    }

    public void reset() {
        onStateNormal();
        if (mediaInterface != null) {
            mediaInterface.release();
        }
    }

    public long getCurrentPositionWhenPlaying() {
        if (state == STATE_PLAYING || state == STATE_PAUSE) {
            return mediaInterface.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        return mediaInterface != null ? mediaInterface.getDuration() : 0;
    }

    @Override
    public void onClick(View v) {
        if (v == startButton) {
            // A null url simply returns here; JZVD shows a "no url" toast instead.
            if (url == null) {
                return;
            }
            if (state == STATE_NORMAL || state == STATE_AUTO_COMPLETE) {
                startVideo();
            } else if (state == STATE_PLAYING) {
                mediaInterface.pause();
                onStatePause();
            } else if (state == STATE_PAUSE) {
                mediaInterface.start();
                onStatePlaying();
            }
        } else if (v == fullscreenButton) {
            if (state == STATE_NORMAL || state == STATE_AUTO_COMPLETE) {
                return;
            }
            if (screen == SCREEN_FULLSCREEN) {
                backPress();
            } else {
                gotoFullscreen();
            }
        }
    }

    // Moves the player over the whole window of its activity
    public void gotoFullscreen() {
        Activity activity = scanForActivity(getContext());
        if (activity == null || getParent() == null) {
            return;
        }
        normalParent = (ViewGroup) getParent();
        normalIndex = normalParent.indexOfChild(this);
        normalParams = getLayoutParams();
        normalParent.removeView(this);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        screen = SCREEN_FULLSCREEN;
    }

    public void gotoNormal() {
        ((ViewGroup) getParent()).removeView(this);
        normalParent.addView(this, normalIndex, normalParams);
        screen = SCREEN_NORMAL;
    }

    private static Activity scanForActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
