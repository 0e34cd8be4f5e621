// Stand-in for JZVD's media engine (cn.jzvd.JZMediaInterface and its MediaPlayer-based engine):
// decodes nothing; "prepare" reports the player prepared on the main thread and the playing
// position is a clock that runs between start() and pause(). The length of the media is unknown
// (0), so playback ends only when the player is told so (Jzvd.onAutoCompletion()).
package cn.jzvd;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class JZMediaInterface {

    public Jzvd jzvd;
    public Handler handler = new Handler(Looper.getMainLooper());

    private long position;
    private long startedAt = -1;

    public JZMediaInterface(Jzvd jzvd) {
        this.jzvd = jzvd;
    }

    public void prepare() {
        handler.post(() -> jzvd.onPrepared());
    }

    public void start() {
        if (startedAt < 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    public void pause() {
        position = getCurrentPosition();
        startedAt = -1;
    }

    public boolean isPlaying() {
        return startedAt >= 0;
    }

    public void seekTo(long time) {
        position = Math.max(0, time);
        if (startedAt >= 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    public void release() {
        pause();
        handler.removeCallbacksAndMessages(null);
    }

    public long getCurrentPosition() {
        return startedAt < 0 ? position : position + SystemClock.uptimeMillis() - startedAt;
    }

    /**
     * Always 0 in this stub; the real engine reports the media's length.
     */
    public long getDuration() {
        return 0;
    }
}
