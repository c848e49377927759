/*
 * Logs named messages to logcat and appends a timestamped copy to a file in the app's files
 * directory. Instances hold only a name, while the writer, directory and mode are static and
 * shared by every logger. File output starts with initializeDiagnostics and stops with
 * shutdownDiagnostics. Each level method goes through log, which filters by mode, formats the
 * text, prints it to logcat and hands a line to writeToFile, which works under one lock and rolls
 * the file over by size.
 */
package com.garvelin.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger. Each instance writes under one name to logcat and, once
 * {@link #initializeDiagnostics(Context)} has run, to the diagnostics file that support
 * receives (FileUtility zips and encrypts it). The file rolls over to a single backup when it
 * grows past {@link #MAX_DIAGNOSTICS_FILE_SIZE}. In FULL diagnostics mode every level is kept,
 * otherwise verbose messages are dropped.
 */
public class Logging implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Areas a message belongs to; NONE adds no prefix. */
    public enum Tags { NONE, METER, MIDS, COMM_RECEIVE, COMM_SEND, SYNC, ALGORITHM, FENSALOR }

    /** Stored as an int preference through {@link #getValue()}. */
    public enum DiagnosticsMode {
        ALWAYS_ON(0), FULL(1);

        private final int value;

        DiagnosticsMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The limit is 2 × 1024 × 1024 = 2,097,152 bytes, and a write that pushes the file past it
     * triggers rollover.
     */
    static final long MAX_DIAGNOSTICS_FILE_SIZE = 2 * 1024 * 1024;
    private static final String DIAGNOSTICS_FOLDER = "diagnostics";
    private static final String DIAGNOSTICS_FILE = "diagnostics.log";
    private static final String DIAGNOSTICS_BACKUP_FILE = "diagnostics_backup.log";

    private static final Object FILE_LOCK = new Object();
    /**
     * It is volatile so a change made on one thread is seen by loggers on other threads, which
     * read it without taking the lock.
     */
    private static volatile DiagnosticsMode diagnosticsMode = DiagnosticsMode.ALWAYS_ON;
    private static File diagnosticsDir;
    private static Writer diagnosticsWriter;

    private final String name;

    private Logging(String name) {
        // A null name falls back to the default so that logcat always gets a tag.
        this.name = name == null ? "Garvelin" : name;
    }

    public static Logging getLogger(String name) {
        return new Logging(name);
    }

    /** Names the logger after the class that calls this method. */
    public static Logging getLoggerForThisClass() {
        // Frame 0 is this method and frame 1 is its caller, so com.a.Foo$Bar becomes Foo; a name
        // that starts with '$' is kept whole because inner must be above 0.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String className = stack.length > 1 ? stack[1].getClassName() : null;
        if (className != null) {
            className = className.substring(className.lastIndexOf('.') + 1);
            int inner = className.indexOf('$');
            if (inner > 0) {
                className = className.substring(0, inner);
            }
        }
        return new Logging(className);
    }

    // ---- diagnostics file ----

    public static void initializeDiagnostics(Context context) {
        synchronized (FILE_LOCK) {
            // Closing first lets a repeated call reopen the file without leaving the earlier
            // writer open.
            closeWriter();
            diagnosticsDir = new File(context.getFilesDir(), DIAGNOSTICS_FOLDER);
            if (!diagnosticsDir.exists() && !diagnosticsDir.mkdirs()) {
                Log.w("Logging", "Cannot create " + diagnosticsDir);
            }
            // Opening is attempted even if mkdirs failed, and in that case openWriter catches the
            // error and leaves the writer null.
            openWriter();
        }
    }

    /** Flushes and closes the file, e.g. before it is read; logging goes on to logcat only. */
    public static void shutdownDiagnostics() {
        synchronized (FILE_LOCK) {
            closeWriter();
        }
    }

    public static String getDiagnosticsFilePath() {
        // Before initialisation the directory is null, and File then resolves the name relative to
        // the working directory.
        return new File(diagnosticsDir, DIAGNOSTICS_FILE).getAbsolutePath();
    }

    public static String getDiagnosticsBackupFilePath() {
        return new File(diagnosticsDir, DIAGNOSTICS_BACKUP_FILE).getAbsolutePath();
    }

    public static void setDiagnosticsMode(Context context, DiagnosticsMode mode) {
        diagnosticsMode = mode == null ? DiagnosticsMode.ALWAYS_ON : mode;
        getLogger("Logging").i("Diagnostics mode " + diagnosticsMode);
    }

    public static DiagnosticsMode getDiagnosticsMode() {
        return diagnosticsMode;
    }

    private static void openWriter() {
        try {
            // The file is opened in append mode, so earlier content is kept across restarts.
            diagnosticsWriter = new FileWriter(getDiagnosticsFilePath(), true);
        } catch (IOException e) {
            diagnosticsWriter = null;
            Log.w("Logging", "Cannot open diagnostics file", e);
        }
    }

    private static void closeWriter() {
        if (diagnosticsWriter != null) {
            try {
                diagnosticsWriter.close();
            } catch (IOException ignored) {
                // the file is given up either way
            }
            diagnosticsWriter = null;
        }
    }

    private static void writeToFile(String line) {
        synchronized (FILE_LOCK) {
            // Without a writer (not initialised, shut down, or after an I/O error), the line goes
            // to logcat only.
            if (diagnosticsWriter == null) {
                return;
            }
            try {
                diagnosticsWriter.write(line);
                // Flushing each line makes the length check below see the bytes just written.
                diagnosticsWriter.flush();
                File file = new File(getDiagnosticsFilePath());
                if (file.length() > MAX_DIAGNOSTICS_FILE_SIZE) {
                    // On rollover the writer is closed before the rename, the old backup is
                    // removed, the current file becomes the backup, and a fresh writer creates a
                    // new empty file.
                    closeWriter();
                    File backup = new File(getDiagnosticsBackupFilePath());
                    if (!backup.delete() && backup.exists() || !file.renameTo(backup)) {
                        Log.w("Logging", "Cannot roll over the diagnostics file");
                    }
                    openWriter();
                }
            } catch (IOException e) {
                // A write failure drops the writer, so file output stays off until
                // initializeDiagnostics runs again.
                closeWriter();
            }
        }
    }

    // ---- levels ----

    public boolean isLoggable(int level) {
        // FULL lowers the threshold to VERBOSE; in any other mode DEBUG and above pass, so only
        // verbose messages are dropped.
        return level >= (diagnosticsMode == DiagnosticsMode.FULL ? Log.VERBOSE : Log.DEBUG);
    }

    public boolean isLoggable(Tags tag, int level) {
        // The tag plays no part here, and only the level decides.
        return isLoggable(level);
    }

    private void log(int level, Tags tag, String message, Throwable throwable) {
        if (!isLoggable(level)) {
            return;
        }
        // For example, tag SYNC with message "done" gives "[SYNC] done", while NONE or null adds
        // nothing.
        String text = (tag == null || tag == Tags.NONE ? "" : "[" + tag + "] ") + message;
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            text += "\n" + trace;
        }
        Log.println(level, name, text);
        // A new SimpleDateFormat is made on each call, since that class is not thread-safe and log
        // can run on many threads.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The level indexes the letter string, so Log.WARN (5) gives 'W' and Log.VERBOSE (2) gives
        // 'V'.
        writeToFile(when + " " + "??VDIWE".charAt(level) + "/" + name + ": " + text + "\n");
    }

    /**
     * Each level has four overloads that differ only in tag and throwable, and the ones without
     * them pass Tags.NONE and null.
     */
    public void v(String message) { log(Log.VERBOSE, Tags.NONE, message, null); }
    public void v(String message, Throwable t) { log(Log.VERBOSE, Tags.NONE, message, t); }
    public void v(Tags tag, String message) { log(Log.VERBOSE, tag, message, null); }
    public void v(Tags tag, String message, Throwable t) { log(Log.VERBOSE, tag, message, t); }

    public void d(String message) { log(Log.DEBUG, Tags.NONE, message, null); }
    public void d(String message, Throwable t) { log(Log.DEBUG, Tags.NONE, message, t); }
    public void d(Tags tag, String message) { log(Log.DEBUG, tag, message, null); }
    public void d(Tags tag, String message, Throwable t) { log(Log.DEBUG, tag, message, t); }

    public void i(String message) { log(Log.INFO, Tags.NONE, message, null); }
    public void i(String message, Throwable t) { log(Log.INFO, Tags.NONE, message, t); }
    public void i(Tags tag, String message) { log(Log.INFO, tag, message, null); }
    public void i(Tags tag, String message, Throwable t) { log(Log.INFO, tag, message, t); }

    public void w(String message) { log(Log.WARN, Tags.NONE, message, null); }
    public void w(String message, Throwable t) { log(Log.WARN, Tags.NONE, message, t); }
    public void w(Tags tag, String message) { log(Log.WARN, tag, message, null); }
    public void w(Tags tag, String message, Throwable t) { log(Log.WARN, tag, message, t); }

    public void e(String message) { log(Log.ERROR, Tags.NONE, message, null); }
    public void e(String message, Throwable t) { log(Log.ERROR, Tags.NONE, message, t); }
    public void e(Tags tag, String message) { log(Log.ERROR, tag, message, null); }
    public void e(Tags tag, String message, Throwable t) { log(Log.ERROR, tag, message, t); }
}
