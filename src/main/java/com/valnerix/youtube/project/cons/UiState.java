/*
 * States the interface can show, from loading through search to an empty list.
 */
package com.valnerix.youtube.project.cons;

public enum UiState {
    SHOW_LOADING,
    SHOW_SUGGESTIONS,
    SHOW_SEARCH,
    SHOW_TREND,
    SHOW_WL,
    SHOW_PLAYLISTS,
    SHOW_CHANNEL,
    SHOW_PLAYLIST,
    SHOW_EMPTY_LIST
}
