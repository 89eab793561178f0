/*
 * Static logging entry points for each level, with and without a throwable, all with empty bodies.
 * The class's only real output is a single Android info line, written when the class is first
 * initialized.
 */
package com.belbelio.android.util;

import android.util.Log;

/**
 * Local log wrapper; logging is disabled, so every call does nothing.
 */
public class LocalLog {

    @SuppressWarnings("unused")
    private static final String TAG = "LocalLog";
    /**
     * None of these flags is read by the methods below; ENABLE_FILE_LOGS is public, so other code
     * can test it.
     */
    private static final boolean ENABLE_LOGS = false;
    public static final boolean ENABLE_FILE_LOGS = false;
    private static final boolean ENABLE_CONSOLE = true;

    static {
        // Runs once, when the class is initialized, so this line is logged even though every
        // method below does nothing.
        Log.i(LocalLog.class.getSimpleName(), "Initializing local Log wrapper.");
    }

    public static void verbose(String tag, String msg) {
    }

    public static void verbose(String tag, String msg, Throwable tr) {
    }

    public static void debug(String tag, String msg) {
    }

    public static void debug(String tag, String msg, Throwable tr) {
    }

    public static void info(String tag, String msg) {
    }

    public static void warning(String tag, String msg) {
    }

    public static void error(String tag, String msg) {
    }

    public static void error(String tag, String msg, Throwable tr) {
    }
}
