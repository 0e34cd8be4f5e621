// Stand-in for the NewPipe extractor's PlaylistInfo: a playlist's first page of videos, and further pages.
package org.schabi.newpipe.extractor.playlist;

import java.io.IOException;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class PlaylistInfo extends ListInfo<StreamInfoItem> {

    private PlaylistInfo(JSONObject json, String requestUrl) {
        super(YoutubeParsingHelper.getString(json, "url"), YoutubeParsingHelper.getString(json, "name"),
                YoutubeParsingHelper.getStreamItems(json.optJSONArray("items")),
                YoutubeParsingHelper.getNextPage(json, requestUrl));
    }

    public static PlaylistInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        String requestUrl = YoutubeParsingHelper.getRequestUrl(url);
        return new PlaylistInfo(YoutubeParsingHelper.getJson(requestUrl), requestUrl);
    }

    /**
     * Only page is read; NewPipe uses service and url too.
     */
    public static InfoItemsPage<StreamInfoItem> getMoreItems(StreamingService service, String url, Page page)
            throws IOException, ExtractionException {
        return YoutubeParsingHelper.getMoreStreamItems(page);
    }
}
