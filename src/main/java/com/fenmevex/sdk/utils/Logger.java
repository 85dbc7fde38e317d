package com.fenmevex.sdk.utils;

import android.content.Context;
import android.util.Log;

/**
 * Writes the SDK's log lines, tagged with the name of the calling context.
 */
public class Logger {

    private static final String TAG = "GoSign";

    /**
     * Logs a message at debug level.
     *
     * @param context the caller, whose class name prefixes the message; may be null
     * @param message the message
     */
    public static void logDebug(Context context, String message) {
        Log.d(TAG, prefix(context) + message);
    }

    /**
     * Logs a message at info level.
     *
     * @param context the caller, whose class name prefixes the message; may be null
     * @param message the message
     */
    public static void logInfo(Context context, String message) {
        Log.i(TAG, prefix(context) + message);
    }

    private static String prefix(Context context) {
        return context == null ? "" : context.getClass().getSimpleName() + ": ";
    }
}
