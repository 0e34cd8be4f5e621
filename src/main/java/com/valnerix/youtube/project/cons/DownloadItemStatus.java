/*
 * String status labels for a download item, covering preparing, separate video and audio-stream
 * downloading, merging, converting, pausing, cancelling, completion and error; each value is its
 * constant name in lowercase and is compared as text.
 */
package com.valnerix.youtube.project.cons;

public class DownloadItemStatus {
    public static final String PREPARING = "preparing",
            CACHED = "cached",
            DOWNLOADED = "downloaded",
            LOADING = "loading",
            DOWNLOADING_VIDEO = "downloading_video",
            DOWNLOADING_AUDIO_STREAM = "downloading_audio_stream",
            DOWNLOADING_AUDIO = "downloading_audio",
            MERGING = "merging",
            CANCEL_MERGING = "cancel_merging",
            CONVERTING = "converting",
            CANCEL_CONVERTING = "cancel_converting",
            PAUSED = "paused",
            PAUSED_AUDIO_STREAM = "paused_audio_stream",
            ERROR = "error";
}
