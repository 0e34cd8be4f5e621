// Stand-in for the NewPipe extractor's SearchQueryHandler: a search text with its content filters.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;

public class SearchQueryHandler {
    private final String searchString;
    private final List<String> contentFilters;

    public SearchQueryHandler(String searchString, List<String> contentFilters) {
        this.searchString = searchString;
        this.contentFilters = contentFilters;
    }

    public String getSearchString() {
        return searchString;
    }

    public String getUrl() {
        return YoutubeParsingHelper.getSearchUrl(searchString, contentFilters);
    }
}
