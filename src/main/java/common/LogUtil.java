package common;

import android.util.Log;

/** Task and RTK logging through android.util.Log behind the SDK tag's loggable levels. */
public class LogUtil extends Logger {

    public static void print(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void print(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }
}
