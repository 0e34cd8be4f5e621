/*
 * Keeps an in-memory history of VideoHistoryModel entries in one lazily created shared instance,
 * ordered by when they were last added. addStreamInfo removes an equal entry before appending.
 * Because VideoHistoryModel does not override equals, only the same object is moved and a new
 * object with the same URL is added again.
 */
package com.valnerix.youtube.project.holder;

import android.content.Context;

import com.valnerix.youtube.project.model.VideoHistoryModel;

import java.util.ArrayList;
import java.util.List;

public class VideoHistoryHolder {

    private final Context context;
    private static VideoHistoryHolder instance;
    private List<VideoHistoryModel> videoHistoryModels;
    public VideoHistoryHolder(Context context) {
        this.context = context;
        videoHistoryModels = new ArrayList<>();
    }
    public static VideoHistoryHolder getInstance(Context context){
        if (instance == null) {
            instance = new VideoHistoryHolder(context);
        }
        return instance;
    }
    public void addStreamInfo(VideoHistoryModel videoHistoryModel) {
        videoHistoryModels.remove(videoHistoryModel);
        videoHistoryModels.add(videoHistoryModel);
    }
    public List<VideoHistoryModel> getVideos() {
        return videoHistoryModels;
    }
    /**
     * Returns a new empty model when the history is empty, so the result is never null.
     */
    public VideoHistoryModel getLastVideo() {
        if (videoHistoryModels.size() > 0) {
            return videoHistoryModels.get(videoHistoryModels.size() - 1);
        }
        return new VideoHistoryModel();
    }
}
