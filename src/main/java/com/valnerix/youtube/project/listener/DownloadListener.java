/*
 * Callback for a download request with the chosen SpinnerModel and a name.
 */
package com.valnerix.youtube.project.listener;

import com.valnerix.youtube.project.model.SpinnerModel;

public interface DownloadListener {
    void onClickDownload(SpinnerModel spinnerModel, String name);
}
