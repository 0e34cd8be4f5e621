/*
 * Callbacks that report success with an id and directory, progress for an id, or failure with a
 * message.
 */
package com.valnerix.youtube.project.listener;

public interface FFMpegListener {
    void onSuccess(int id, String dir);
    void onProgress(int id, int progress);
    void onFailure(String errorMessage);
}
