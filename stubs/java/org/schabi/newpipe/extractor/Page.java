// Stand-in for the NewPipe extractor's Page: the request url of a further page and its page token.
package org.schabi.newpipe.extractor;

import java.io.Serializable;

public class Page implements Serializable {
    private final String url;
    private final String id;

    public Page(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public static boolean isValid(Page page) {
        return page != null && page.getUrl() != null && !page.getUrl().isEmpty();
    }

    @Override
    public String toString() {
        return "Page{" + id + ", " + url + "}";
    }
}
