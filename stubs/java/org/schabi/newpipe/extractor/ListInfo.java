// Stand-in for the NewPipe extractor's ListInfo: an Info with a first page of items and the next page.
package org.schabi.newpipe.extractor;

import java.util.List;

public abstract class ListInfo<T extends InfoItem> extends Info {
    private final List<T> relatedItems;
    private final Page nextPage;

    public ListInfo(String url, String name, List<T> relatedItems, Page nextPage) {
        super(url, name);
        this.relatedItems = relatedItems;
        this.nextPage = nextPage;
    }

    public List<T> getRelatedItems() {
        return relatedItems;
    }

    public Page getNextPage() {
        return nextPage;
    }
}
