/*
 * One entry in the video history, holding a URL, a name and the NewPipe StreamInfo. equals and
 * hashCode are not overridden, so lists compare entries by object identity.
 */
package com.valnerix.youtube.project.model;

import org.schabi.newpipe.extractor.stream.StreamInfo;

public class VideoHistoryModel {
    private String url;
    private String name;
    private StreamInfo streamInfo;

    /**
     * Leaves every field null. VideoHistoryHolder.getLastVideo returns one of these when the
     * history is empty.
     */
    public VideoHistoryModel() {
    }

    public VideoHistoryModel(String url, String name, StreamInfo streamInfo) {
        this.url = url;
        this.name = name;
        this.streamInfo = streamInfo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    public void setStreamInfo(StreamInfo streamInfo) {
        this.streamInfo = streamInfo;
    }

    @Override
    public String toString() {
        return "VideoHistoryModel{" +
                "url='" + url + '\'' +
                ", name='" + name + '\'' +
                ", streamInfo=" + streamInfo +
                '}';
    }
}
