/*
 * Sends platform-layer messages to Android's Log at debug, info, warn or error level, all under
 * one tag.
 */
package live.chunshui.app;

import android.util.Log;

/**
 * Single sink for platform-layer logging, all under one tag.
 */
public final class ShellLog {

	private static final String TAG = "TabernaShell";

    private ShellLog() {}

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * A null throwable falls back to the two-argument form, which writes the entry without a stack
     * trace.
     */
    public static void error(String message, Throwable t) {
        if (t != null) {
            Log.e(TAG, message, t);
        } else {
            Log.e(TAG, message);
        }
    }
}
