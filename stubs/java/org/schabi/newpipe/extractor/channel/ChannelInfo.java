// Stand-in for the NewPipe extractor's ChannelInfo: a channel's header and first page of videos, and further pages.
package org.schabi.newpipe.extractor.channel;

import java.io.IOException;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class ChannelInfo extends ListInfo<StreamInfoItem> {
    private final String avatarUrl;
    private final String bannerUrl;
    private final long subscriberCount;

    private ChannelInfo(JSONObject json, String requestUrl) {
        super(YoutubeParsingHelper.getString(json, "url"), YoutubeParsingHelper.getString(json, "name"),
                YoutubeParsingHelper.getStreamItems(json.optJSONArray("items")),
                YoutubeParsingHelper.getNextPage(json, requestUrl));
        avatarUrl = YoutubeParsingHelper.getString(json, "avatarUrl");
        bannerUrl = YoutubeParsingHelper.getString(json, "bannerUrl");
        subscriberCount = json.optLong("subscriberCount", -1);
    }

    public static ChannelInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        String requestUrl = YoutubeParsingHelper.getRequestUrl(url);
        return new ChannelInfo(YoutubeParsingHelper.getJson(requestUrl), requestUrl);
    }

    /**
     * This stub ignores service and url and reads only the page; the extractor loads further items
     * through the service's channel extractor.
     */
    public static InfoItemsPage<StreamInfoItem> getMoreItems(StreamingService service, String url, Page page)
            throws IOException, ExtractionException {
        return YoutubeParsingHelper.getMoreStreamItems(page);
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public long getSubscriberCount() {
        return subscriberCount;
    }
}
