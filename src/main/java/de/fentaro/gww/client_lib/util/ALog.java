/*
 * Sends messages to Android's log and buffers them in a static list, which is appended to a
 * per-day file in the app's files directory. init must run first: it sets that directory and
 * installs DefaultExceptionHandler, which saves the buffer when a thread dies. Until init has run,
 * save clears the buffer without writing it. The buffer is flushed when it reaches MAX_ENTRIES or
 * when save is called.
 */
package de.fentaro.gww.client_lib.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class ALog {

    public static final String LOG_TAG = "GW_LOGGER";

    private static final int MAX_ENTRIES = 1000;
    private static final ArrayList<LogEntry> entries = new ArrayList<LogEntry>();


    private static String filePath;

    private enum Type {
        D, E
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);

        addEntry(tag, message, Type.D);
    }

    /**
     * The handler is set from a new thread. The instanceof check keeps repeated init calls from
     * wrapping the handler twice.
     */
    public static void init(Context context) {
        ALog.filePath = context.getFilesDir().getAbsolutePath();

    	/* Change exception handler */
        new Thread() {
            @Override
            public void run() {
            Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
                if (!(currentHandler instanceof DefaultExceptionHandler)) {
                    Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler));
                }
            }
        }.start();
    }

    public static void clear() {
        entries.clear();
    }

    private static void addEntry(String tag, String message, Type type) {
        entries.add(new LogEntry(message, tag, type));

        // With MAX_ENTRIES at 1000, the thousandth entry triggers a write, after which the list
        // starts empty again.
        if (entries.size() >= MAX_ENTRIES)
            save();
    }

    public static void save() {
        // Writes one file per day, named log_ plus yyyy-MM-dd, opened in append mode so several
        // saves on the same day add to it.
        final String filename = "/log_" + DateTime.now().toString("yyyy-MM-dd");
        if (filePath != null) {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath + filename, true))) {
                for (LogEntry e : entries) {
                    writer.write(e.toString() + System.getProperty("line.separator"));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The buffer is cleared even when no path is set or the write failed.
        entries.clear();
    }

    private static class LogEntry {
        public final String message;
        public final long timestamp;
        public final String tag;
        public final Type type;

        private LogEntry(String message, String tag, Type type) {
            this.message = message;
            this.timestamp = System.currentTimeMillis();
            this.tag = tag;
            this.type = type;
        }

        @Override
        public String toString() {
            // Produces lines of the form "<millis> E <tag> <message>".
            return timestamp + " " + type + " " + tag + " " + message;
        }
    }

    public static void e(Throwable e, String... message) {
        e(LOG_TAG, e, message);
    }

    public static void e(String tag, Throwable e, String... message) {
        // Joins the parts with commas; a null varargs array becomes "[null]". A stack trace, if
        // present, is added as a second E entry.
        String strMessage = StringUtil.join(",", message);

        addEntry(tag, strMessage, Type.E);

        if( e != null ){
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            addEntry(tag, result.toString(), Type.E);
        }
    }
}
