/*
 * Click callbacks for download items. Each one receives the whole list and a position, the action
 * callback also gets the adapter and the tapped View, and the status callback also gets an int
 * status.
 */
package com.valnerix.youtube.project.listener;

import android.view.View;

import com.valnerix.youtube.project.adapter.DownloadItemAdapter;
import com.valnerix.youtube.project.model.DownloadItem;

import java.util.List;

public interface DownloadItemListener {
    void onClickItem(List<DownloadItem> downloadItems, int position);
    void onClickItemAction(
            DownloadItemAdapter downloadItemAdapter,
            List<DownloadItem> items,
            int position,
            View v
    );
    void onClickStatus(List<DownloadItem> downloadItems, int position, int status);
}
