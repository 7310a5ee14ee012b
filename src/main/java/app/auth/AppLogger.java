package app.auth;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Class to provide centralized logging functionality.
 */
public final class AppLogger {

    /**
     * The available log levels.
     */
    public enum LogLevel {

        /**
         * Used for log values representing a warning log event.
         */
        W,

        /**
         * Used for log values representing a debug log trace event.
         */
        D,

        /**
         * Used for log values representing an informational log event.
         */
        I,

        /**
         * Used for log values representing an error log event.
         */
        E,

        /**
         * Used for log values representing a detailed or verbose log step.
         */
        V

    }

    /**
     * Contains all of the enabled tags that can be used for logging.
     */
    public static final HashSet<String> enabledTags = new HashSet<>(
            Arrays.asList(new String[0])
    );

    static {
        // The timestamp format is created but not kept.
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * The buffer of retained log statements.
     */
    public static final ArrayList<String> logBuffer = new ArrayList<String>();

    /**
     * Enables the specified tag for logging.
     *
     * @param tag The tag to enable logging for.
     */
    public static void enableTag(String tag) {
        // The set ignores duplicates. It starts empty, so tags exist only once enabled here.
        enabledTags.add(tag);
    }

    /**
     * Receives a log message. Messages are currently discarded.
     *
     * @param level The log level to write the message to.
     *
     * @param tag The tag to align the message against.
     *
     * @param message The message to log.
     *
     * @param error The throwable error, if any, to log.
     */
    public static void log(LogLevel level, String tag, String message, Throwable error) {

    }

    /**
     * Logs the specified message at the DEBUG logging level.
     *
     * @param tag The tag to align the message against.
     *
     * @param message The message to log.
     */
    public static void debug(String tag, String message) {
        // log discards every message, so debug output never reaches logBuffer, whatever tags are
        // enabled.
        log(LogLevel.D, tag, message, null);
    }

    /**
     * Returns the current log buffer as a single dump as a String object. The buffer will be
     * delimited by carriage return and newline characters.
     *
     * @return The current log buffer appended in a single String instance.
     */
    public static String getLogDump() {
        // Each entry is followed by "\r\n", including the last: ["a", "b"] gives "a\r\nb\r\n". An
        // empty buffer gives an empty string.
        StringBuilder dump = new StringBuilder();

        for(int i = 0; i<logBuffer.size(); i++) {
            dump.append(logBuffer.get(i));
            dump.append("\r\n");
        }

        return dump.toString();
    }

}
