package com.lenovo.safe.powercenter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Reads the command lines the stand-in root shell (stubs/bin/su) has been given, in order. */
public final class RootShellLog {
    private RootShellLog() {
    }

    public static List<String> lines() throws IOException {
        // SU_LOG must name the log file. A file that doesn't exist yet means the shell was never
        // called, and reads as no lines.
        Path log = Paths.get(System.getenv("SU_LOG"));
        return Files.exists(log) ? Files.readAllLines(log, StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    /** The lines given after {@code mark}, a count taken earlier from {@link #lines()}. */
    public static List<String> since(int mark) throws IOException {
        List<String> all = lines();
        // A mark past the end gives an empty list. The copy keeps the result apart from the list
        // it was cut from.
        return new ArrayList<String>(all.subList(Math.min(mark, all.size()), all.size()));
    }
}
