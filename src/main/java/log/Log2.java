/*
 * Sends messages of several levels to android.util.Log and also keeps two bounded in-memory
 * histories: every written line, and the messages of event and logInfo. Many entry points are
 * aliases of the same write path and differ only in priority. The histories are shared by all
 * threads, so every access locks the deque itself.
 */
package log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * The app's logger. Every call goes to android.util.Log; the tag is taken from the first argument
 * (a String as is, a Class or any other object by its simple class name). The latest lines are
 * also kept in memory for the log dialog (getLogText), and the latest events and screen changes
 * for bug reports (getActionInfo).
 */
public final class Log2 {

    private static final String APP_TAG = "PhotoEditor";

    /**
     * Caps of the two histories; the oldest entries are dropped beyond them.
     */
    private static final int MAX_LOG_LINES = 200;
    private static final int MAX_ACTIONS = 30;

    private static final ArrayDeque<String> logLines = new ArrayDeque<>();
    private static final ArrayDeque<String> actions = new ArrayDeque<>();

    private Log2() {
    }

    private static String tagOf(Object tag) {
        // A null tag falls back to APP_TAG.
        if (tag == null) {
            return APP_TAG;
        }
        if (tag instanceof String) {
            return (String) tag;
        }
        if (tag instanceof Class) {
            return ((Class<?>) tag).getSimpleName();
        }
        // Any other object is tagged by its runtime class, so an anonymous class gives an empty
        // simple name.
        return tag.getClass().getSimpleName();
    }

    private static String textOf(Object message) {
        // A Throwable is written as its full stack trace, so one kept entry may span several
        // lines.
        if (message instanceof Throwable) {
            return getStackTrace((Throwable) message);
        }
        return String.valueOf(message);
    }

    private static void keep(ArrayDeque<String> lines, int max, String line) {
        synchronized (lines) {
            lines.addLast(line);
            // With one line added per call this removes at most one entry, e.g. the 201st line
            // evicts the oldest.
            while (lines.size() > max) {
                lines.removeFirst();
            }
        }
    }

    private static String join(ArrayDeque<String> lines) {
        StringBuilder sb = new StringBuilder();
        // The lock is held while copying, so a concurrent keep cannot change the deque mid-read.
        synchronized (lines) {
            Iterator<String> iterator = lines.iterator();
            while (iterator.hasNext()) {
                sb.append(iterator.next()).append('\n');
            }
        }
        return sb.toString();
    }

    private static void write(int priority, Object tag, Object message) {
        String tagText = tagOf(tag);
        String text = textOf(message);
        Log.println(priority, tagText, text);
        char level;
        switch (priority) {
            // Priorities other than these three, such as VERBOSE and ASSERT, are kept with the
            // letter I.
            case Log.DEBUG: level = 'D'; break;
            case Log.WARN: level = 'W'; break;
            case Log.ERROR: level = 'E'; break;
            default: level = 'I'; break;
        }
        // Kept as level letter, tag and text, e.g. "W/VideoSurface: Error: 1,0".
        keep(logLines, MAX_LOG_LINES, level + "/" + tagText + ": " + text);
    }

    private static void writeThrowable(Throwable throwable) {
        // Throwables always go under APP_TAG at error level, with the stack trace as text.
        write(Log.ERROR, APP_TAG, throwable);
    }

    // Debug level

    public static void debug(Object tag, Object message) {
        write(Log.DEBUG, tag, message);
    }

    public static void logDebug(Object tag, Object message) {
        write(Log.DEBUG, tag, message);
    }

    // Info level

    public static void log(Object tag, Object message) {
        write(Log.INFO, tag, message);
    }

    public static void info(Object tag, Object message) {
        write(Log.INFO, tag, message);
    }

    public static void logWithTag(Object tag, Object message) {
        write(Log.INFO, tag, message);
    }

    public static void logForClass(Object tag, Object message) {
        write(Log.INFO, tag, message);
    }

    /**
     * Logs a screen or tab change and keeps it in the action history.
     */
    public static void logInfo(Object tag, Object message) {
        write(Log.INFO, tag, message);
        // The action history keeps the message text only, without tag or level.
        keep(actions, MAX_ACTIONS, String.valueOf(message));
    }

    /**
     * Logs a user-visible event and keeps it in the action history.
     */
    public static void event(Object tag, Object message) {
        write(Log.INFO, tag, message);
        keep(actions, MAX_ACTIONS, String.valueOf(message));
    }

    public static void logEvent(Object tag, Object message) {
        event(tag, message);
    }

    // Warning level

    public static void warn(Object tag, Object message) {
        write(Log.WARN, tag, message);
    }

    // Error level

    public static void e(Object tag, Object message) {
        write(Log.ERROR, tag, message);
    }

    public static void error(Object tag, Object message) {
        write(Log.ERROR, tag, message);
    }

    public static void logError(Object tag, Object message) {
        write(Log.ERROR, tag, message);
    }

    public static void error(Throwable throwable) {
        writeThrowable(throwable);
    }

    public static void logError(Throwable throwable) {
        writeThrowable(throwable);
    }

    public static void logException(Throwable throwable) {
        writeThrowable(throwable);
    }

    public static void exception(Throwable throwable) {
        writeThrowable(throwable);
    }

    public static void logThrowable(Throwable throwable) {
        writeThrowable(throwable);
    }

    // Read back

    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            // Null gives an empty string rather than throwing.
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * The latest log lines, oldest first, one a line.
     */
    public static String getLogText() {
        // Each entry is followed by a newline, so the text ends with one, and it is empty when
        // nothing has been logged.
        return join(logLines);
    }

    /**
     * The latest events and screen changes, oldest first, one a line.
     */
    public static String getActionInfo() {
        return join(actions);
    }
}
