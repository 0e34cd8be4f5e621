// Stand-in for the NewPipe extractor's InfoItem: one entry of a list (stream, playlist or channel).
package org.schabi.newpipe.extractor;

import java.io.Serializable;

public abstract class InfoItem implements Serializable {
    private final InfoType infoType;
    private final String url;
    private final String name;
    private String thumbnailUrl;

    /**
     * This stub drops serviceId; the extractor's InfoItem keeps it.
     */
    public InfoItem(InfoType infoType, int serviceId, String url, String name) {
        this.infoType = infoType;
        this.url = url;
        this.name = name;
    }

    public InfoType getInfoType() {
        return infoType;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public enum InfoType {
        STREAM,
        PLAYLIST,
        CHANNEL
    }
}
