/*
 * Pairs a NewPipe VideoStream with a flag that marks it as video without audio.
 */
package com.valnerix.youtube.project.model;

import org.schabi.newpipe.extractor.stream.VideoStream;

public class VideoStreamModel {

    private VideoStream videoStream;
    private boolean isOnlyVideo;

    /**
     * The isOnleyVideo parameter is stored in the isOnlyVideo field.
     */
    public VideoStreamModel(VideoStream videoStream, boolean isOnleyVideo) {
        this.videoStream = videoStream;
        this.isOnlyVideo = isOnleyVideo;
    }

    public VideoStream getVideoStream() {
        return videoStream;
    }

    public void setVideoStream(VideoStream videoStream) {
        this.videoStream = videoStream;
    }

    public boolean isOnlyVideo() {
        return isOnlyVideo;
    }

    public void setOnlyVideo(boolean onleyVideo) {
        isOnlyVideo = onleyVideo;
    }
}
