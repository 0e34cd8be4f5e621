// Stand-in for mobile-ffmpeg's ExecuteCallback: receives the result of an asynchronous execution.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
