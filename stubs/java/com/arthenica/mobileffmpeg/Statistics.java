// Stand-in for mobile-ffmpeg's Statistics: the execution id and the time processed so far.
package com.arthenica.mobileffmpeg;

public class Statistics {
    private final long executionId;
    /**
     * This stub keeps only the time; mobile-ffmpeg's Statistics also carries frame number, size,
     * bitrate and speed.
     */
    private final int time;

    public Statistics(long executionId, int time) {
        this.executionId = executionId;
        this.time = time;
    }

    public long getExecutionId() {
        return executionId;
    }

    /**
     * @return media time processed so far, in milliseconds
     */
    public int getTime() {
        return time;
    }
}
