package com.arthenica.mobileffmpeg;

/** Stand-in for mobile-ffmpeg's ExecuteCallback: told when an asynchronous run ends. */
public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
