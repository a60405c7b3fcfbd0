/*
 * Receives each Event that ListenerManager.post hands to registered listeners.
 */
package common;

public interface EventListener {
    void onEvent(Event event);
}
