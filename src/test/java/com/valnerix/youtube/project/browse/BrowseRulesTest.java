package com.valnerix.youtube.project.browse;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.fragment.PlaylistFragment;
import com.valnerix.youtube.project.newpipe_util.Localization;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;

import java.lang.reflect.Method;
import java.util.List;

/** The rules browsing rests on: durations of scraped lists, counts and durations shown. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    /**
     * The rows are written with single quotes, which org.json's lenient reader accepts. Five
     * entries go in: minutes, hours, a bare number, no duration at all, and "LIVE".
     */
    @Test
    @SuppressWarnings("unchecked")
    public void parseListReadsMinutesAndHoursAndSkipsBrokenEntries() throws Exception {
        JSONArray json = new JSONArray("["
                + "{'videoId':'a1','thumbnail':'t','name':'Short','uploaderName':'U','duration':'4:05'},"
                + "{'videoId':'b2','thumbnail':'t','name':'Long','uploaderName':'U','duration':'1:02:03'},"
                + "{'videoId':'c3','thumbnail':'t','name':'Odd','uploaderName':'U','duration':'42'},"
                + "{'videoId':'d4','thumbnail':'t','name':'No duration','uploaderName':'U'},"
                + "{'videoId':'e5','thumbnail':'t','name':'Live','uploaderName':'U','duration':'LIVE'}]");
        // parseList is declared on BaseFragment and cannot be called from here, so it is reached
        // by reflection. The PlaylistFragment passed to invoke must be a BaseFragment for the call
        // to succeed.
        Method parseList = Class.forName("com.valnerix.youtube.project.fragment.BaseFragment")
                .getDeclaredMethod("parseList", JSONArray.class);
        parseList.setAccessible(true);
        List<InfoItem> items = (List<InfoItem>) parseList.invoke(new PlaylistFragment(), json);

        // Only the entry without a duration is dropped. "42" and "LIVE" are kept, so five rows
        // give four items.
        assertEquals(4, items.size());
        StreamInfoItem first = (StreamInfoItem) items.get(0);
        assertEquals("https://www.youtube.com/watch?v=a1", first.getUrl());
        assertEquals(StreamType.VIDEO_STREAM, first.getStreamType());
        assertEquals("U", first.getUploaderName());
        // "4:05" is 4*60+5 = 245 seconds, and "1:02:03" is 3600+120+3 = 3723.
        assertEquals(245, first.getDuration());
        assertEquals(3723, ((StreamInfoItem) items.get(1)).getDuration());
        // A bare number is not read as seconds; it gives 0.
        assertEquals(0, ((StreamInfoItem) items.get(2)).getDuration());
        // Index 3 is the LIVE entry because the entry without a duration was dropped before it.
        assertEquals("Live", items.get(3).getName());
        assertEquals(0, ((StreamInfoItem) items.get(3)).getDuration());
    }

    @Test
    public void localizationCountsAndDurations() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("0:00", Localization.getDurationString(0));
        assertEquals("4:05", Localization.getDurationString(245));
        assertEquals("1:00:00", Localization.getDurationString(3600));
        // Hours are not zero-padded: 36123 seconds is 10 h, 2 min, 3 s.
        assertEquals("10:02:03", Localization.getDurationString(36123));

        assertEquals("999", Localization.shortCount(c, 999));
        // One decimal is kept and the rest is cut off, not rounded: 1299 shows as 1.2K, not 1.3K.
        assertEquals("1.2K", Localization.shortCount(c, 1299));
        assertEquals("1.2M", Localization.shortCount(c, 1250000));
        // A zero decimal is left out, giving "3B". The long literal is needed because 3 billion
        // exceeds int.
        assertEquals("3B", Localization.shortCount(c, 3000000000L));
        assertEquals("1,250,000", Localization.longCount(c, 1250000));

        // Zero is shown as words rather than "0 views", and 1 takes the singular.
        assertEquals("No views", Localization.shortViewCount(c, 0));
        assertEquals("1 view", Localization.localizeViewCount(c, 1));
        assertEquals("1,840,233 views", Localization.localizeViewCount(c, 1840233));
        assertEquals("1.8M views", Localization.shortViewCount(c, 1840233));
        assertEquals("No subscribers", Localization.localizeSubscribersCount(c, 0));
        assertEquals("1 subscriber", Localization.localizeSubscribersCount(c, 1));
        assertEquals("864K subscribers", Localization.shortSubscriberCount(c, 864000));
    }
}
