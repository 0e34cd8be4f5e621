// Stand-in for the NewPipe extractor's SearchInfo: the first page of search results, and further pages.
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;

public class SearchInfo extends ListInfo<InfoItem> {

    private SearchInfo(String url, String name, List<InfoItem> relatedItems, Page nextPage) {
        super(url, name, relatedItems, nextPage);
    }

    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler query)
            throws IOException, ExtractionException {
        String url = query.getUrl();
        JSONObject json = YoutubeParsingHelper.getJson(url);
        return new SearchInfo(url, query.getSearchString(),
                YoutubeParsingHelper.getItems(json.optJSONArray("items")),
                YoutubeParsingHelper.getNextPage(json, url));
    }

    /**
     * Only the page is read; NewPipe builds the search extractor from service and query.
     */
    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, SearchQueryHandler query,
                                                       Page page) throws IOException, ExtractionException {
        JSONObject json = YoutubeParsingHelper.getJson(page.getUrl());
        return new InfoItemsPage<>(YoutubeParsingHelper.getItems(json.optJSONArray("items")),
                YoutubeParsingHelper.getNextPage(json, page.getUrl()));
    }
}
