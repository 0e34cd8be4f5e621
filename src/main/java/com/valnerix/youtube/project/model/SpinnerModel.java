/*
 * Describes one selectable stream option: a NewPipe Stream with its resolution text, MIME string,
 * int type and a video-only flag. Every field is set through the constructor and can be changed
 * through setters.
 */
package com.valnerix.youtube.project.model;

import org.schabi.newpipe.extractor.stream.Stream;

public class SpinnerModel {

    private String resolution;
    /**
     * True when the option is video without audio.
     */
    private boolean isOnlyVideo;
    private int type;
    private String mime;
    private Stream stream;

    /**
     * The argument order differs from the field order: resolution comes after mime.
     */
    public SpinnerModel(boolean isOnlyVideo, int type, String mime, String resolution, Stream stream) {
        this.isOnlyVideo = isOnlyVideo;
        this.type = type;
        this.mime = mime;
        this.resolution = resolution;
        this.stream = stream;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public boolean isOnlyVideo() {
        return isOnlyVideo;
    }

    public void setOnlyVideo(boolean onlyVideo) {
        isOnlyVideo = onlyVideo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Stream getStream() {
        return stream;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    /**
     * Leaves out resolution, and the stream is printed through its own toString.
     */
    @Override
    public String toString() {
        return "SpinnerModel{" +
                "isOnlyVideo=" + isOnlyVideo +
                ", type=" + type +
                ", mime='" + mime + '\'' +
                ", stream=" + stream +
                '}';
    }
}
