// Stand-in for the NewPipe extractor's KioskInfo: the trending kiosk.
package org.schabi.newpipe.extractor.kiosk;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class KioskInfo extends ListInfo<StreamInfoItem> {

    private KioskInfo(String url, String name, List<StreamInfoItem> relatedItems, Page nextPage) {
        super(url, name, relatedItems, nextPage);
    }

    /**
     * The service is unused; NewPipe's getInfo picks the extractor from it.
     */
    public static KioskInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        String requestUrl = YoutubeParsingHelper.getRequestUrl(url);
        JSONObject json = YoutubeParsingHelper.getJson(requestUrl);
        return new KioskInfo(url, YoutubeParsingHelper.getString(json, "name"),
                YoutubeParsingHelper.getStreamItems(json.optJSONArray("items")),
                YoutubeParsingHelper.getNextPage(json, requestUrl));
    }
}
