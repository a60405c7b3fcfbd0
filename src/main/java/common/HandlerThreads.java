package common;

import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/** Named, shared handler threads. */
public class HandlerThreads {
    private static final Map<String, HandlerThread> THREADS = new HashMap<>();

    public static synchronized HandlerThread get(String name) {
        return THREADS.get(name);
    }

    /** The running thread of that name, started if there is none. */
    public static synchronized HandlerThread obtain(String name) {
        HandlerThread thread = THREADS.get(name);
        if (thread == null) {
            thread = new HandlerThread(name);
            thread.start();
            THREADS.put(name, thread);
        }
        return thread;
    }

    /** Lets the messages already due run, then ends the thread. */
    public static synchronized void quit(String name) {
        HandlerThread thread = THREADS.remove(name);
        if (thread != null) {
            thread.quitSafely();
        }
    }
}
