// Stand-in for the NewPipe extractor's SearchQueryHandlerFactory.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public class SearchQueryHandlerFactory {

    // Results come in the server's own order, so the sort filter is not sent
    public SearchQueryHandler fromQuery(String query, List<String> contentFilter, String sortFilter) {
        return new SearchQueryHandler(query, contentFilter);
    }
}
