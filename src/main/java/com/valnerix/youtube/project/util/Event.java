/*
 * Nine MP_ event constants covering preparing, playback, pausing, stopping, ticks, buffering and
 * advancing.
 */
package com.valnerix.youtube.project.util;

public enum Event {

    MP_PREPARED,
    MP_PREPARING,
    MP_STOP,
    MP_PLAY,
    MP_RESUME,
    MP_PAUSE,
    MP_TICK,
    MP_BUFFER,
    MP_NEXT

}
