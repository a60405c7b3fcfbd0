package common;

import android.util.Log;

/** Task and RTK logging through android.util.Log behind the SDK tag's loggable levels. */
public class LogUtil extends Logger {

    public static boolean isDebugOn() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isInfoEnabled() {
        return Log.isLoggable(TAG, Log.INFO);
    }

    public static void debugLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    /** Where the RTK engine writes its own log. */
    public static String getLogDir() {
        return new java.io.File(AppContext.get().getFilesDir(), "rtk_log").getPath();
    }

    public static void print(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void print(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }
}
