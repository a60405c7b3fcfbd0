/*
 * Each is*Enabled method asks android.util.Log whether Logger.TAG is loggable at its level.
 * logCore and logError write under the caller's tag without checking anything, so gating is left
 * to the caller.
 */
package common;

import android.util.Log;

/** The core log through android.util.Log behind the SDK tag's loggable levels. */
public class CoreLog {

    public static boolean isCoreEnabled() {
        return Log.isLoggable(Logger.TAG, Log.DEBUG);
    }

    public static boolean isInfoEnabled() {
        return Log.isLoggable(Logger.TAG, Log.INFO);
    }

    public static boolean isErrorEnabled() {
        return Log.isLoggable(Logger.TAG, Log.ERROR);
    }

    public static void logCore(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
