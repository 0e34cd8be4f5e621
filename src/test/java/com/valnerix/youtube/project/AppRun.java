package com.valnerix.youtube.project;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import youtube.YouTubeServer;

/** Runs the app against the YouTube stand-in server: addresses, waiting for answers, screen text. */
public final class AppRun {

    private static YouTubeServer server;

    private AppRun() {
    }

    /** Starts the stand-in server once and points every outside address of the app at it. */
    public static YouTubeServer server() {
        if (server == null) {
            server = YouTubeServer.start(0);
            String base = server.getBaseUrl();
            System.setProperty("youtube.url", base);
            System.setProperty("ip.api.url", base + "/ip/json");
            System.setProperty("update.api.url", base + "/");
        }
        return server;
    }

    /** Lets the main looper and background work run until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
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
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ".repeat(depth)).append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                append(out, ((ViewGroup) view).getChildAt(i), depth + 1);
    }
}
