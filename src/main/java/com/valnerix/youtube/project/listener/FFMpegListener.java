package com.valnerix.youtube.project.listener;

public interface FFMpegListener {
    void onSuccess(int position, String dir);
    void onProgress(int currentProgress, int maxProgress);
    void onFailure(String errorMessage);
}
