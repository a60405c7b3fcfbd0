package common;

import android.util.Log;

/** SDK logging through android.util.Log, enabled when the "TxLocSdk" tag is loggable at DEBUG. */
public class Logger {
    static final String TAG = "TxLocSdk";

    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
