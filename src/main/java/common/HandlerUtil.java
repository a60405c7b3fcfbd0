/*
 * Each helper checks the handler for null before sending or removing, so calls made before a
 * handler exists do nothing.
 */
package common;

import android.os.Handler;

/** Messages to a handler that may not exist yet; without one they are dropped. */
public class HandlerUtil {
    public static void sendMessage(Handler handler, int what, int arg1, int arg2, Object obj) {
        if (handler != null) {
            // obtainMessage takes a pooled Message carrying what, arg1, arg2 and obj, and
            // sendToTarget queues it on this handler.
            handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }

    public static void sendEmpty(Handler handler, int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    public static void sendDelayed(Handler handler, int what, long delay) {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(what, delay);
        }
    }

    public static void cancel(Handler handler, int what) {
        if (handler != null) {
            // Removes every pending message with this what, delayed ones included.
            handler.removeMessages(what);
        }
    }
}
