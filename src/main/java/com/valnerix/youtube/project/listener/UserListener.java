/*
 * Four callbacks with no arguments, one each for history, WL, playlists and settings.
 */
package com.valnerix.youtube.project.listener;

public interface UserListener {
    void onClickHistory();
    void onClickWL();
    void onClickPlaylists();
    void onClickSettings();
}
