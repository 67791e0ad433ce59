package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for mobile-ffmpeg's FFmpeg: runs each command with Debian's ffmpeg, its output in target/ffmpeg.log. */
public class FFmpeg {

    private static final Map<Long, Process> runs = new ConcurrentHashMap<>();
    private static long lastId;

    public static int execute(String command) {
        return start(command).onExit().join().exitValue();
    }

    public static synchronized long executeAsync(String command, ExecuteCallback callback) {
        long id = ++lastId;
        Process process = start(command);
        runs.put(id, process);
        process.onExit().thenAccept(run -> callback.apply(id, run.exitValue()));
        return id;
    }

    /** Stops the run cleanly (SIGTERM) and waits until ffmpeg has written its output. */
    public static void cancel(long executionId) {
        Process process = runs.remove(executionId);
        if (process != null) {
            process.destroy();
            process.onExit().join();
        }
    }

    private static Process start(String command) {
        try {
            return new ProcessBuilder(("ffmpeg " + command).split(" ")).redirectErrorStream(true)
                    .redirectOutput(Redirect.appendTo(new File("target/ffmpeg.log"))).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
