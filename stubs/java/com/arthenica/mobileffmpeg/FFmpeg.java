// Stand-in for mobile-ffmpeg's FFmpeg: runs the system ffmpeg (system property "ffmpeg.path",
// default "ffmpeg") on a background thread, reports statistics from its "time=" output and calls
// the callback there with the exit code, or RETURN_CODE_CANCEL after cancel().
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {
    private static final AtomicLong nextExecutionId = new AtomicLong(3000);
    private static final Map<Long, Process> processes = new ConcurrentHashMap<>();
    private static final Map<Long, Boolean> cancelled = new ConcurrentHashMap<>();
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d{2}):(\\d{2})\\.(\\d+)");

    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long executionId = nextExecutionId.getAndIncrement();
        // This stub starts a separate ffmpeg process for each execution, while mobile-ffmpeg runs
        // its bundled native ffmpeg inside the app.
        Thread thread = new Thread(() -> callback.apply(executionId, execute(executionId, arguments)),
                "ffmpeg-" + executionId);
        thread.start();
        return executionId;
    }

    public static void cancel(long executionId) {
        cancelled.put(executionId, true);
        Process process = processes.get(executionId);
        if (process != null)
            process.destroy();
    }

    private static int execute(long executionId, String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("ffmpeg.path", "ffmpeg"));
        command.add("-nostdin");
        command.addAll(Arrays.asList(arguments));
        Process process;
        try {
            process = new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
        processes.put(executionId, process);
        if (cancelled.containsKey(executionId))
            process.destroy();
        try (Reader reader = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    onLine(executionId, line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            onLine(executionId, line.toString());
        } catch (IOException ignored) {
            // the stream closes when the process is destroyed
        }
        int returnCode;
        try {
            returnCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            returnCode = 1;
        }
        processes.remove(executionId);
        if (cancelled.remove(executionId) != null)
            return Config.RETURN_CODE_CANCEL;
        return returnCode;
    }

    private static void onLine(long executionId, String line) {
        StatisticsCallback callback = Config.getStatisticsCallback();
        if (callback == null)
            return;
        Matcher m = TIME.matcher(line);
        if (!m.find())
            return;
        String fraction = (m.group(4) + "00").substring(0, 3);
        long time = ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60
                + Long.parseLong(m.group(3))) * 1000 + Long.parseLong(fraction);
        callback.apply(new Statistics(executionId, (int) time));
    }
}
