/*
 * Click callbacks for lists of NewPipe InfoItem. Each one receives the list and an index into it,
 * and the download and stream-action callbacks also get the tapped View.
 */
package com.valnerix.youtube.project.listener;

import android.view.View;

import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;

public interface InfoItemListener {
    void onClickDownload(List<InfoItem> infoItemList, int index, View view);
    void onClickStreamItem(List<InfoItem> infoItemList, int index);
    void onClickPlaylistItem(List<InfoItem> infoItemList, int index);
    void onClickChannelItem(List<InfoItem> infoItemList, int index);
    void onClickStreamItemAction(List<InfoItem> infoItemList, int index, View view);
}
