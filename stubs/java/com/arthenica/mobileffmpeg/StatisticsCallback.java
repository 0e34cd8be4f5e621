// Stand-in for mobile-ffmpeg's StatisticsCallback: receives the statistics of running executions.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
