/*
 * Shows a video in a floating overlay window that the user can drag, pinch to resize and tap, and
 * that keeps its position and width between starts. A non-null start intent carries the video URLs
 * and title; onStartCommand removes any popup already shown, inflates a new one, adds it to the
 * WindowManager and starts playback. The drag and pinch handlers change the shared LayoutParams
 * and the screen and popup size fields, then apply them with updateViewLayout. Each finger lift
 * writes the position and width to default shared preferences, which the next start reads back.
 * The close button releases playback, removes the window and stops the service.
 */
package com.valnerix.youtube.project.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import cn.jzvd.JzvdStd;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.activity.VideoDetailActivity;
import com.valnerix.youtube.project.cons.Constant;

public class PopupPlayerService extends Service implements View.OnClickListener {

    private final String TAG = PopupPlayerService.class.getSimpleName();

    private WindowManager windowManager;
    private View mWidget;
    private JzvdStd player;
    private SharedPreferences pref;
    private WindowManager.LayoutParams params;

    private SeekBar hiddenProgress;
    private ImageView btnOpenInNew;
    private ImageView btnClose;

    private String sourceUrl;
    private String url;
    private String title;

    /**
     * The popup, minimum and maximum sizes are in pixels and are refreshed by updateScreenSize.
     * Heights always follow from widths at a 16:9 ratio.
     */
    private float screenWidth;
    private float screenHeight;
    private float popupWidth;
    private float popupHeight;
    private float minimumWidth;
    private float minimumHeight;
    private float maximumWidth;
    private float maximumHeight;
    private boolean isMoving;
    private boolean isResizing;
    /**
     * A value of -1 marks that no pinch gesture is in progress. Any other value is the finger
     * distance measured at the last resize step.
     */
    private double initPointerDistance = -1;
    private float initFirstPointerX = -1;
    private float initFirstPointerY = -1;
    private float initSecPointerX = -1;
    private float initSecPointerY = -1;

    public PopupPlayerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only started with intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pref = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent only shows a toast, and no window is created.
        if (intent != null) {

            Toast.makeText(PopupPlayerService.this, "Play Popup", Toast.LENGTH_SHORT).show();

            sourceUrl = intent.getStringExtra("source_url");
            url = intent.getStringExtra("url");
            title = intent.getStringExtra("name");

            // When a popup is already on screen, it is taken down before a new one is inflated, so
            // a repeated start replaces the video instead of stacking windows.
            if (windowManager != null && mWidget.isShown() && player != null) {
                windowManager.removeView(mWidget);
                mWidget = null;
                windowManager = null;
                player = null;
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            mWidget = inflater.inflate(R.layout.player_popup, null);

            // This must run before the listeners below, because they use player, hiddenProgress
            // and the buttons that it looks up.
            initComponents(mWidget);

            // Touches go to the player's texture container so its own gesture handling still runs.
            // Returning false lets the seek bar handle the same event as well.
            hiddenProgress.setOnTouchListener((View v, MotionEvent event) -> {
                player.textureViewContainer.dispatchTouchEvent(event);
                return false;
            });

            hiddenProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // The player's controls are kept visible while the user drags. The hide timer is
                // cancelled here and restarted in onStopTrackingTouch.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (player.progressBar.isShown()) {
                        Log.i(TAG, "bottomProgress onStartTrackingTouch [" + this.hashCode() + "] ");
                        player.cancelDismissControlViewTimer();
                    }
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (player.progressBar.isShown()) {
                        Log.i(TAG, "bottomProgress onProgressChanged [" + this.hashCode() + "] ");
                        // Progress is a percentage of the duration, and it is multiplied before
                        // dividing to keep integer precision. For example, progress 25 with a
                        // duration of 200000 gives 5000000 / 100 = 50000.
                        long newPosition = (seekBar.getProgress() * player.getDuration()) / 100;
                        player.mediaInterface.seekTo(newPosition);
                        player.progressBar.setProgress(progress);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (player.progressBar.isShown()) {
                        Log.i(TAG, "bottomProgress onStopTrackingTouch [" + this.hashCode() + "] ");
                        player.startDismissControlViewTimer();
                    }
                }
            });

            setOnCLickListeners(btnClose, btnOpenInNew);

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // updateScreenSize resets popupWidth and popupHeight to the defaults. The saved width
            // must therefore be read after it, not before.
            updateScreenSize();
            popupWidth = pref.getFloat(Constant.pref_popup_saved_width, getResources().getDimension(R.dimen.popup_default_width));

            // These defaults centre the popup. popupHeight here is the one set by updateScreenSize
            // from the default width.
            int defaultX = (int) (screenWidth / 2f - popupWidth / 2f);
            int defaultY = (int) (screenHeight / 2f - popupHeight / 2f);

            // TYPE_APPLICATION_OVERLAY is the overlay type from Android O onward, and TYPE_PHONE
            // is used on older versions. FLAG_NOT_FOCUSABLE leaves key input to the windows
            // underneath.
            params = new WindowManager.LayoutParams(
                    (int) popupWidth,
                    (int) getMinimumVideoHeight(popupWidth),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            // With BOTTOM|END gravity, x and y are offsets from the right and bottom screen edges,
            // not from the top-left corner.
            params.gravity = Gravity.BOTTOM | Gravity.END;
            params.x = pref.getInt(Constant.pref_popup_saved_x, defaultX);
            params.y = pref.getInt(Constant.pref_popup_saved_y, defaultY);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            windowManager.addView(mWidget, params);

            playVideo();

            // The single listener on this view handles dragging, pinch resizing and taps. Flags
            // and the -1 sentinels tell the gesture kinds apart across separate events.
            mWidget.findViewById(R.id.rr).setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float endX;
                private float endY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    Log.e(TAG, "onTouch: " + event.getAction());

                    // A pinch starts on the first event that reports two pointers. Its starting
                    // finger positions and distance are recorded once, because isResizing blocks
                    // this block until the next lift.
                    if (event.getPointerCount() == 2 && !isMoving && !isResizing) {
                        initFirstPointerX = event.getX(0);
                        initFirstPointerY = event.getY(0);
                        initSecPointerX = event.getX(1);
                        initSecPointerY = event.getY(1);

                        initPointerDistance = Math.hypot(initFirstPointerX - initSecPointerX, initFirstPointerY - initSecPointerY);
                        isResizing = true;
                        Log.e(TAG, "onTouch: " + "TWO_FINGER");
                    }

                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Because the offsets are measured from the right and bottom edges, a
                        // finger moving right must reduce x. For example, initialX 100 with a
                        // touch at rawX 500 that moves to 560 gives 100 + (500 - 560) = 40, which
                        // shifts the window 60 px to the right.
                        params.x = initialX + (int) (initialTouchX - event.getRawX());
                        params.y = initialY + (int) (initialTouchY - event.getRawY());

                        Log.e(TAG, "point: " + params.x + ", " + params.y);

                        endX = params.x;
                        endY = params.y;

                        windowManager.updateViewLayout(mWidget, params);
                        Log.e(TAG, "onTouch: " + "MOVE");
                    }

                    // During a pinch the move above still runs first. The resize then decides the
                    // return value, and false is returned while the fingers are still inside the
                    // touch slop.
                    if (event.getAction() == MotionEvent.ACTION_MOVE && !isMoving && isResizing) {
                        Log.e(TAG, "onTouch: " + "RESIZE");
                        return handleMultiDrag(event);
                    }

                    // The window offset and raw touch point at the time of the press are the base
                    // for every later move delta.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        Log.e(TAG, "onTouch: " + "DOWN");
                    }

                    // The gesture state is cleared on lift, so the next two-finger touch starts a
                    // new pinch.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (isMoving) {
                            isMoving = false;
                        }
                        if (isResizing) {
                            isResizing = false;
                            initPointerDistance = -1;
                            initFirstPointerX = -1;
                            initFirstPointerY = -1;
                            initSecPointerX = -1;
                            initSecPointerY = -1;
                        }
                        // A lift counts as a tap when the window offset moved no more than 200 px
                        // on each axis. endX and endY hold the offset from the last move event.
                        if (isAClick(initialX, endX, initialY, endY)) {
                            player.textureViewContainer.dispatchTouchEvent(event);
                            int actualClickX = (int) event.getX();
                            int actualClickY = (int) event.getY();
                            // The centre is taken from the widget's own position and size, and the
                            // tap's local coordinates are compared against it within 100 px.
                            int centerViewX = (int) (mWidget.getX() + (mWidget.getWidth() / 2));
                            int centerViewY = (int) (mWidget.getY() + (mWidget.getHeight() / 2));
                            if (isACenter(actualClickX, centerViewX, actualClickY, centerViewY)) {
                                if (!player.startButton.isShown()) {
                                    player.startButton.performClick();
                                }
                            }
                        }
                        // Position and width are saved on every lift, whether the gesture was a
                        // tap, a drag or a pinch.
                        savePositionAndSize();
                        Log.e(TAG, "onTouch: " + "UP");
                    }
                    return true;
                }
            });
        } else {
            Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so no
        // popup returns without a new intent.
        return START_NOT_STICKY;
    }

    /**
     * The bounds are inclusive. A start of 100 and an end of 300 differ by exactly 200 and still
     * count as a click.
     */
    private boolean isAClick(float startX, float endX, float startY, float endY) {

        float differenceX = Math.abs(startX - endX);

        float differenceY = Math.abs(startY - endY);

        return !(differenceX > 200 || differenceY > 200);
    }

    private boolean isACenter(float startX, float endX, float startY, float endY) {

        float differenceX = Math.abs(startX - endX);

        float differenceY = Math.abs(startY - endY);

        return !(differenceX > 100 || differenceY > 100);
    }

    /**
     * Each value is stored in its own edit and apply. The width is stored as a float to match the
     * getFloat read in onStartCommand.
     */
    private void savePositionAndSize() {
        SharedPreferences screenPreferences = PreferenceManager.getDefaultSharedPreferences(PopupPlayerService.this);
        screenPreferences.edit().putInt(Constant.pref_popup_saved_x, params.x).apply();
        screenPreferences.edit().putInt(Constant.pref_popup_saved_y, params.y).apply();
        screenPreferences.edit().putFloat(Constant.pref_popup_saved_width, params.width).apply();
    }

    /**
     * Scales the width by the ratio of the current finger distance to the previous one.
     * initPointerDistance is updated on every step, so the scaling is incremental.
     */
    private boolean handleMultiDrag(final MotionEvent event) {
        if (initPointerDistance != -1 && event.getPointerCount() == 2) {

            double currentFirstPointerDistance = Math.hypot(event.getX(0) - initFirstPointerX, event.getY(0) - initFirstPointerY);
            double currentSecPointerDistance = Math.hypot(event.getX(1) - initSecPointerX, event.getY(1) - initSecPointerY);
            int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
            // Resizing waits until one finger has moved past the touch slop from where the pinch
            // began. Small jitter therefore does not change the size.
            if (Math.max(currentFirstPointerDistance, currentSecPointerDistance) > touchSlop) {

                double currentPointerDistance = Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));

                // For example, with popupWidth 400, a previous distance of 200 and a current
                // distance of 250, the new width is 250 * 400 / 200 = 500.
                double newVisualWidth = (currentPointerDistance * popupWidth) / initPointerDistance;

                initPointerDistance = currentPointerDistance;

                // Half the change in width is shifted into the right-edge offset, so the popup
                // grows or shrinks about its centre. Growing from 400 to 500 moves x by -50.
                params.x += (popupWidth - newVisualWidth) / 2.0d;

                checkPopupPositionBounds();

                // updateScreenSize resets popupWidth to the default, and updatePopupSize sets it
                // back to the new width right after.
                updateScreenSize();
                updatePopupSize((int) Math.min(screenWidth, newVisualWidth), -1);

                return true;
            }
        }
        return false;
    }


    /**
     * The width is clamped to [minimumWidth, maximumWidth]. A height of -1 means it is derived
     * from the clamped width at 16:9, and any other height is clamped to its own range.
     */
    private void updatePopupSize(int width, int height) {
        width = (int) (width > maximumWidth
                ? maximumWidth
                : width < minimumWidth ? minimumWidth : width);

        if (height == -1) height = (int) getMinimumVideoHeight(width);
        else
            height = (int) (height > maximumHeight
                    ? maximumHeight
                    : height < minimumHeight ? minimumHeight : height);

        params.width = width;
        params.height = height;

        this.popupWidth = width;
        this.popupHeight = height;
        windowManager.updateViewLayout(mWidget, params);
    }

    /**
     * The maximum size equals the current screen size, read again on each call so that a rotation
     * is picked up.
     */
    private void updateScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        popupWidth = getResources().getDimension(R.dimen.popup_default_width);
        popupHeight = getMinimumVideoHeight(popupWidth);

        minimumWidth = getResources().getDimension(R.dimen.popup_minimum_width);
        minimumHeight = getMinimumVideoHeight(minimumWidth);

        maximumWidth = screenWidth;
        maximumHeight = screenHeight;

    }

    private void checkPopupPositionBounds() {
        checkPopupPositionBounds(this.screenWidth, this.screenHeight);
    }

    // Only the first out-of-bounds coordinate found is corrected
    private void checkPopupPositionBounds(float boundGreaterX, float boundGreaterY) {
        // x is kept within [0, screen width - popup width] from the right edge, and y is kept
        // within the matching vertical range.
        if (params.x < 0)
            params.x = 0;
        else if (params.x > boundGreaterX - params.width)
            params.x = (int) (boundGreaterX - params.width);
        else if (params.y < 0)
            params.y = 0;
        else if (params.y > boundGreaterY - params.height)
            params.y = (int) (boundGreaterY - params.height);
    }

    /*
     * set up and start the video
     * */
    private void playVideo() {
        // Setup or start failures are printed and swallowed, so the popup stays on screen even if
        // playback does not begin.
        try {
            player.setUp(url, title);
            player.fullscreenButton.setVisibility(View.GONE);
            player.startVideo();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set listeners
     */
    private void setOnCLickListeners(View... views) {
        // The service itself handles clicks on each view and tells them apart by ID in onClick.
        for (View view : views) view.setOnClickListener(this);
    }

    /**
     * Initialization of components
     */
    private void initComponents(View mWidget) {
        player = mWidget.findViewById(R.id.jz_video);

        hiddenProgress = mWidget.findViewById(R.id.bottom_seek_progress_);

        btnOpenInNew = mWidget.findViewById(R.id.btn_open_in_new_popup);
        btnClose = mWidget.findViewById(R.id.btn_close_popup);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The close button sets both fields to null before calling stopSelf, so this check keeps
        // the view from being removed twice.
        if (windowManager != null && mWidget != null) windowManager.removeView(mWidget);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_open_in_new_popup:
                Intent i = new Intent(this, VideoDetailActivity.class);
                // NEW_TASK is needed because the activity is started from a service context rather
                // than from an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("source_url", sourceUrl);
                i.putExtra("name", title);

                startActivity(i);
                // Opening the detail screen reuses the close path, so the popup's playback is
                // released and the service stops.
                btnClose.performClick();

                break;
            case R.id.btn_close_popup:
                JzvdStd.releaseAllVideos();

                if (windowManager != null) {
                    windowManager.removeView(mWidget);
                    mWidget = null;
                    windowManager = null;

                    // stopSelf runs only when a window was present. A second close with
                    // windowManager already null does nothing beyond releasing the videos.
                    stopSelf();
                }
                break;
        }
    }

    /**
     * Dividing by 16/9 gives the 16:9 height. For example, a width of 640 gives 360.
     */
    private float getMinimumVideoHeight(float width) {
        return width / (16.0f / 9.0f);
    }
}
