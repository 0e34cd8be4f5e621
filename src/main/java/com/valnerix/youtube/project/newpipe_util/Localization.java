package com.valnerix.youtube.project.newpipe_util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.cons.Constant;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.schabi.newpipe.extractor.localization.ContentCountry;

/**
 * Formatting helpers for durations, counts, dates and relative times; counts and dates follow the
 * app's configured locale, relative times stay English.
 */
public final class Localization {
    /**
     * Longest unit first, so the first unit that fits wins. A month counts as 30 days and a year
     * as 365 (2592000 = 30 × 86400). Must stay index-aligned with UNIT_NAMES.
     */
    private static final long[] UNIT_SECONDS = {31536000, 2592000, 604800, 86400, 3600, 60};
    private static final String[] UNIT_NAMES = {"year", "month", "week", "day", "hour", "minute"};

    private Localization() {
    }

    // Nothing to prepare: relative times ("3 days ago") are computed directly, in English like the app's texts
    public static void init() {
    }

    public static org.schabi.newpipe.extractor.localization.Localization getPreferredLocalization(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Constant.pref_content_language_key, Constant.default_language_value);
        // An empty stored language falls back to the default, just as a missing one does.
        if (language == null || language.isEmpty()) language = Constant.default_language_value;
        return new org.schabi.newpipe.extractor.localization.Localization(language);
    }

    // "1" marks a content country that was never chosen
    public static ContentCountry getPreferredContentCountry(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String country = pref.getString(Constant.pref_content_country_key, "1");
        if (country == null || country.isEmpty() || country.equals("1")) country = Constant.default_country_value;
        // Stored codes may be lower case, as CountryUtils stores them; the extractor gets them
        // upper-cased.
        return new ContentCountry(country.toUpperCase(Locale.ROOT));
    }

    public static String getDurationString(long duration) {
        // Negative durations print as "0:00". Example: 3725 s gives "1:02:05" and 65 s gives
        // "1:05"; the leading field is never zero-padded.
        if (duration < 0) duration = 0;
        long hours = duration / 3600;
        long minutes = duration % 3600 / 60;
        long seconds = duration % 60;
        if (hours > 0) return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }

    // 999, 1.2K, 3.4M, 1B
    public static String shortCount(Context context, long count) {
        NumberFormat format = NumberFormat.getInstance(getAppLocale(context));
        format.setMaximumFractionDigits(1);
        if (count >= 1000000000L) {
            // Floor, not rounding: 1,999,999 gives floor(19.99999) / 10 = 1.9, so "1.9M", never
            // "2M". Negative counts skip every branch and print in full.
            return format.format(Math.floor(count / 1e8) / 10) + context.getString(R.string.short_billion);
        } else if (count >= 1000000L) {
            return format.format(Math.floor(count / 1e5) / 10) + context.getString(R.string.short_million);
        } else if (count >= 1000L) {
            return format.format(Math.floor(count / 1e2) / 10) + context.getString(R.string.short_thousand);
        }
        return format.format(count);
    }

    // 1,234,567
    public static String longCount(Context context, long count) {
        return NumberFormat.getInstance(getAppLocale(context)).format(count);
    }

    public static String localizeViewCount(Context context, long viewCount) {
        return getQuantity(context, R.plurals.views, R.string.no_views, viewCount, longCount(context, viewCount));
    }

    public static String shortViewCount(Context context, long viewCount) {
        return getQuantity(context, R.plurals.views, R.string.no_views, viewCount, shortCount(context, viewCount));
    }

    public static String localizeSubscribersCount(Context context, long subscriberCount) {
        return getQuantity(context, R.plurals.subscribers, R.string.no_subscribers, subscriberCount,
                longCount(context, subscriberCount));
    }

    public static String shortSubscriberCount(Context context, long subscriberCount) {
        return getQuantity(context, R.plurals.subscribers, R.string.no_subscribers, subscriberCount,
                shortCount(context, subscriberCount));
    }

    public static String localizeUploadDate(Context context, Date date) {
        return context.getString(R.string.upload_date_text,
                DateFormat.getDateInstance(DateFormat.MEDIUM, getAppLocale(context)).format(date));
    }

    public static String relativeTime(Calendar calendarTime) {
        // A time in the future gives negative seconds and, like anything under a minute, "just
        // now". Example: 90000 s first fits the day unit and gives "1 day ago".
        long seconds = (System.currentTimeMillis() - calendarTime.getTimeInMillis()) / 1000;
        for (int i = 0; i < UNIT_SECONDS.length; i++) {
            if (seconds >= UNIT_SECONDS[i]) {
                long n = seconds / UNIT_SECONDS[i];
                return String.format(Locale.ENGLISH, "%d %s%s ago", n, UNIT_NAMES[i], n == 1 ? "" : "s");
            }
        }
        return "just now";
    }

    private static String getQuantity(Context context, int pluralId, int zeroId, long count, String formatted) {
        // Zero gets its own string because Android picks a "zero" plural only in languages that
        // have that category.
        if (count == 0) return context.getString(zeroId);
        // Clamped into int range only to pick the plural form; the shown text keeps the full long
        // value.
        int quantity = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, count));
        return context.getResources().getQuantityString(pluralId, quantity, formatted);
    }

    private static Locale getAppLocale(Context context) {
        // Configuration.locale can be null; the JVM default covers that case.
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null ? locale : Locale.getDefault();
    }
}
