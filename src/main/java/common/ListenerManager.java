/*
 * Keeps one process-wide list of listeners and delivers each posted event to them in registration
 * order, on the posting thread.
 */
package common;

import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's event listeners; post tells each registered one. */
public class ListenerManager {
    private static final ListenerManager INSTANCE = new ListenerManager();
    /**
     * Copy-on-write lets post iterate a snapshot, so listeners added or removed during delivery do
     * not change the current loop.
     */
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

    public static ListenerManager getInstance() {
        return INSTANCE;
    }

    public void register(EventListener listener) {
        // addIfAbsent keeps a listener from hearing each event twice.
        listeners.addIfAbsent(listener);
    }

    public void unregister(EventListener listener) {
        listeners.remove(listener);
    }

    public void post(Event event) {
        for (EventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
