package io.rollout.sdk.xaaf.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named events carrying one T. Listeners are called on the publishing thread, in the order they
 * were added.
 */
public class Pubsub<T> {

    public interface Listener<T> {
        void onEvent(String eventName, T args);
    }

    /**
     * A listener added while a publish is running is not called by that publish, because each list
     * iterates over a snapshot. An exception in a listener skips the listeners after it and
     * reaches the publisher.
     */
    private final Map<String, List<Listener<T>>> listeners = new ConcurrentHashMap<>();

    public void addListener(String eventName, Listener<T> listener) {
        listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void publish(String eventName, T args) {
        List<Listener<T>> eventListeners = listeners.get(eventName);
        if (eventListeners != null) {
            for (Listener<T> listener : eventListeners) {
                listener.onEvent(eventName, args);
            }
        }
    }
}
