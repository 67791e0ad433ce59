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

    public static int execute(String[] arguments) {
        return start(arguments).onExit().join().exitValue();
    }

    public static synchronized long executeAsync(String[] arguments, ExecuteCallback callback) {
        long id = ++lastId;
        Process process = start(arguments);
        runs.put(id, process);
        process.onExit().thenAccept(run -> callback.apply(id, run.exitValue()));
        return id;
    }

    /** Asks the run to stop (SIGTERM) and returns at once; its callback tells when it ends. */
    public static void cancel(long executionId) {
        Process process = runs.remove(executionId);
        if (process != null) {
            process.destroy();
        }
    }

    private static Process start(String[] arguments) {
        // Runs an external ffmpeg binary, which must be on the PATH, and throws
        // UncheckedIOException when it cannot start, whereas mobile-ffmpeg runs its bundled
        // library in-process.
        ProcessBuilder builder = new ProcessBuilder(arguments);
        builder.command().add(0, "ffmpeg");
        try {
            return builder.redirectErrorStream(true)
                    .redirectOutput(Redirect.appendTo(new File("target/ffmpeg.log"))).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
