package com.valnerix.youtube.project;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valnerix.youtube.project.dialog.DownloadDialog;
import com.valnerix.youtube.project.service.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import youtube.YouTubeServer;

/** Runs the app against the YouTube stand-in server: addresses, services, waiting for answers, screen text. */
public final class AppRun {

    /**
     * Static, so one server and at most one bound service are shared by every test class in the
     * JVM.
     */
    private static YouTubeServer server;
    private static ServiceController<AudioService> audio;

    private AppRun() {
    }

    /** Starts the stand-in server once and points every outside address of the app at it. */
    public static YouTubeServer server() {
        if (server == null) {
            // Port 0 lets the system pick a free port.
            server = YouTubeServer.start(0);
            String base = server.getBaseUrl();
            // These must be set before app code reads them, so call this before building any
            // activity.
            System.setProperty("youtube.url", base);
            System.setProperty("ip.api.url", base + "/ip/json");
            System.setProperty("update.api.url", base + "/");
        }
        return server;
    }

    /** The storage permission as granted on the start's dialog. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** AudioService created and bound to whoever binds it, the way the system does. */
    public static ServiceController<AudioService> bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        // Created but not started. The binder from onBind is handed to every bindService for this
        // component.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        return audio;
    }

    /** The notification's stop for the bound AudioService: its tick timer would outlive the test. */
    public static void stopMusic() throws InterruptedException {
        // Does nothing when no service is bound, so it can run after every test.
        if (audio == null) return;
        audio.withIntent(new Intent(RuntimeEnvironment.getApplication(), AudioService.class)
                .setAction("intent_action_stop")).startCommand(0, 99);
        // Cleared so a second call does nothing.
        audio = null;
        // a tick posted just before the stop runs now, not in the next test
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and background work run until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        // Each round runs the main looper before checking, and the 50 ms sleep gives background
        // threads time. waitFor(() -> true) therefore just runs the main looper once. Returns
        // false on timeout or interrupt.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The texts of the shown views, one a line, indented by depth. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        append(out, view, 0);
        return out.toString();
    }

    private static void append(StringBuilder out, View view, int depth) {
        // A view that is not VISIBLE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Two spaces per depth level. Views with empty text add no line, but their children are
        // still visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ".repeat(depth)).append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                append(out, ((ViewGroup) view).getChildAt(i), depth + 1);
    }

    public static String text(View root, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first with the root checked first; null when nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    public static DownloadDialog downloadDialog(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DownloadDialog) return (DownloadDialog) f;
        return null;
    }

    /** Remembers every WebView that loads a page, so a run can finish its page and hand it the script's result. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static and only ever added to; tests clear it before each run so the last entry is the
         * latest page.
         */
        public static final List<WebView> loaded = new ArrayList<>();
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Recorded after the shadow's own load, so getLastLoadedUrl already holds this URL.
            // Each load of the same WebView adds it again.
            loaded.add(real);
        }
    }

    /** The page's script hands its result to HtmlViewer.showHTML on the JavaBridge thread. */
    public static void scriptResult(WebView web, String json) throws Exception {
        Object viewer = shadowOf(web).getJavascriptInterface("HtmlViewer");
        // Found by reflection and made accessible, since the interface class need not be public.
        Method showHtml = viewer.getClass().getMethod("showHTML", String.class);
        showHtml.setAccessible(true);
        Exception[] failure = {null};
        // A separate thread named like the one a real WebView uses for interface calls, so code
        // that must post back to the main thread is exercised.
        Thread bridge = new Thread(() -> {
            try {
                showHtml.invoke(viewer, json);
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        // A failure inside showHTML arrives wrapped in InvocationTargetException.
        if (failure[0] != null) throw failure[0];
        // One looper pass runs whatever showHTML posted to the main thread.
        AppRun.waitFor(() -> true);
    }
}
