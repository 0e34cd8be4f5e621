/*
 * Callback that receives a DownloadItem once its refresh is done.
 */
package com.valnerix.youtube.project.listener;

import com.valnerix.youtube.project.model.DownloadItem;

public interface RefreshUrlListener {
    void onRefreshed(DownloadItem downloadItem);
}
