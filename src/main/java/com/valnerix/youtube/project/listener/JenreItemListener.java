/*
 * Callback for a click on a JenreItem, with its list and position.
 */
package com.valnerix.youtube.project.listener;

import com.valnerix.youtube.project.model.JenreItem;

import java.util.List;

public interface JenreItemListener {
    void onClickJenreItem(List<JenreItem> jenreItemList, int position);
}
