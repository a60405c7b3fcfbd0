/*
 * Holds the registered threads in a synchronized set: watch adds, unwatch removes, and a thread
 * added twice is held once.
 */
package common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The SDK's long-lived threads, watched while they run. */
public class ThreadMonitor {
    private static final Set<Thread> WATCHED = Collections.synchronizedSet(new HashSet<>());

    public static void watch(Thread thread) {
        WATCHED.add(thread);
    }

    public static void unwatch(Thread thread) {
        WATCHED.remove(thread);
    }
}
