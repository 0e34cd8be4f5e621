/*
 * Callback that receives the NewPipe InfoItem whose download was requested.
 */
package com.valnerix.youtube.project.listener;

import org.schabi.newpipe.extractor.InfoItem;

public interface VideoItemListener {
    void onClickDownload(InfoItem infoItem);
}
