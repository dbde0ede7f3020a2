package com.lenovo.safe.powercenter.root;

import android.content.Context;
import android.util.Log;

import com.lenovo.safe.powercenter.classicmode.service.DemonServer;
import com.lenovo.safe.powercenter.classicmode.service.RootServer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * The app's access to the phone's root shell. Every call starts "su" (the first one on PATH),
 * writes its command lines and "exit" to the shell's input and waits for the shell to end.
 */
public final class RootTools {
    private static final String TAG = "RootTools";

    /**
     * The jar run by executeJarCommand and the three-argument executeJarSyncResult.
     */
    private static final int JAR_POWER = 1;

    /**
     * The jar whose main starts the classic phone service (DemonServer).
     */
    private static final int JAR_ROOT_SERVICE = 2;

    /**
     * The files directory that PowerCenterApplication copies the jars to, for callers running
     * outside the app, where there is no context.
     */
    private static final String FILES_DIR = "/data/data/com.lenovo.safe.powercenter/files";

    /**
     * Volatile so that a value written by acquireRoot on one thread is seen by isObtainRoot on
     * another. It stays false until acquireRoot has run.
     */
    private static volatile boolean sObtainRoot = false;

    private RootTools() {
    }

    /**
     * Asks su for root and remembers whether the shell answered as uid 0.
     */
    public static void acquireRoot(Context context) {
        StringBuilder output = new StringBuilder();
        // Both parts must hold, because su can exit 0 without being root. The output is only
        // searched when su ran at all, so a denied or missing su leaves false.
        sObtainRoot = runAsRoot("id\n", output) && output.indexOf("uid=0") >= 0;
        Log.d(TAG, "acquireRoot obtained = " + sObtainRoot);
    }

    public static boolean isObtainRoot() {
        return sObtainRoot;
    }

    /**
     * Runs the two command strings one after the other in one root shell; a null or empty one is
     * skipped. A string may hold several lines.
     */
    public static void executeCommand(Context context, String command, String nextCommand) {
        executeCommandSyncResult(context, command, nextCommand);
    }

    /**
     * Same as executeCommand, and returns true when the shell ended with status 0.
     */
    public static boolean executeCommandSyncResult(Context context, String command, String nextCommand) {
        // Each part gets its own trailing newline, so "a" and "b" become "a\nb\n". Two empty parts
        // send only "exit".
        return runAsRoot(line(command) + line(nextCommand), null);
    }

    /**
     * Runs the power jar as root: "option param" are the arguments of its main, e.g. " -dp "
     * and the directory to dump to.
     */
    public static void executeJarCommand(Context context, String param, String option) {
        executeJarSyncResult(context, param, option, JAR_POWER);
    }

    public static boolean executeJarSyncResult(Context context, String param, String option) {
        return executeJarSyncResult(context, param, option, JAR_POWER);
    }

    /**
     * Runs power.jar (jar 1) or rootservice.jar (jar 2) from the app's files directory through
     * app_process as root, and returns true when it ended with status 0.
     */
    public static boolean executeJarSyncResult(Context context, String param, String option, int jar) {
        return runJar(context.getFilesDir().getAbsolutePath(), jar, param, option);
    }

    /**
     * Runs the root service jar from the app's files directory, for code without a context such
     * as the classic phone service's own process.
     */
    public static boolean executeJarSyncResultForNoContext(String param, String option) {
        return runJar(FILES_DIR, JAR_ROOT_SERVICE, param, option);
    }

    private static boolean runJar(String filesDir, int jar, String param, String option) {
        // The options carry their own spaces (" -dp "), so option and param follow the class
        // name as they are given.
        String command = "CLASSPATH=" + filesDir + (jar == JAR_ROOT_SERVICE
                ? "/rootservice.jar app_process /system/bin " + DemonServer.class.getName()
                : "/power.jar app_process /system/bin " + RootServer.class.getName());
        // Given option " -dp " and param "/x", the line ends in the class name followed by " -dp
        // /x". A null option or param is written as the text "null".
        return runAsRoot(command + option + param + "\n", null);
    }

    private static String line(String command) {
        if (command == null || command.length() == 0) {
            return "";
        }
        // Adds the newline the shell needs to run the line, without doubling one that is already
        // there.
        return command.endsWith("\n") ? command : command + "\n";
    }

    /**
     * Writes the lines and "exit" to su, collects what it prints into output (when not null)
     * and returns true when su ended with status 0. A missing su gives false.
     */
    private static boolean runAsRoot(String lines, StringBuilder output) {
        boolean result = false;
        try {
            // Error output shares the one stream, so a single reader drains both and su cannot
            // block on a full second pipe.
            Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // The whole script ends in "exit", and the stream is closed before reading, so su
            // reaches the end of its input and the read loop below ends.
            os.write((lines + "exit\n").getBytes());
            os.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String read;
            // Reads to the end even when output is null, so su never stalls on a full pipe before
            // waitFor.
            while ((read = reader.readLine()) != null) {
                if (output != null) {
                    output.append(read).append('\n');
                }
            }
            reader.close();
            // Only exit status 0 counts. An interruption or an IOException, such as su not being
            // found, is logged and gives false.
            result = process.waitFor() == 0;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }
}
