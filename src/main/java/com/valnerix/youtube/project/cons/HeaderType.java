/*
 * Integer view-type codes for list rows, numbered 0 to 9 with no gaps, covering loading, stream,
 * playlist and channel layouts and the header rows.
 */
package com.valnerix.youtube.project.cons;

public class HeaderType {

    public static final int
            TYPE_LOADING = 0,
            TYPE_STREAM_VERTICAL = 1,
            TYPE_STREAM_HORIZONTAL = 2,
            TYPE_PLAYLIST_HORIZONTAL = 3,
            TYPE_PLAYLIST_VERTICAL = 4,
            TYPE_CHANNEL_HORIZONTAL = 5,
            TYPE_CHANNEL_VERTICAL = 6,
            TYPE_CHANNEL_HEAD = 7,
            TYPE_DETAIL_HEAD = 8,
            TYPE_PLAYLIST_HORIZONTAL_MATCH = 9;
}
