// Stand-in for the NewPipe extractor's ListExtractor: only its InfoItemsPage (one further page of items).
package org.schabi.newpipe.extractor;

import java.util.List;

public abstract class ListExtractor {

    public static class InfoItemsPage<T extends InfoItem> {
        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public List<T> getItems() {
            return items;
        }

        public Page getNextPage() {
            return nextPage;
        }
    }
}
