/*
 * A single callback with no arguments, invoked on a change.
 */
package com.valnerix.youtube.project.listener;

public interface MusicModeListener {
    void change();
}
