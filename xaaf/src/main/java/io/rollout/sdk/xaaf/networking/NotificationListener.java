/*
 * Opens a single server-sent-events stream through OkHttp on the first call to on and routes each
 * event to the listener registered for its type. Listeners live in a concurrent map keyed by event
 * name and are read on the stream's callback thread. The closed flag is set when the stream ends,
 * when it fails or when close() is called, and callers poll it through isConnectionClosed.
 */
package io.rollout.sdk.xaaf.networking;

import io.rollout.sdk.xaaf.client.IEnvironment;
import io.rollout.sdk.xaaf.client.Settings;
import io.rollout.sdk.xaaf.logging.Logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

/**
 * Listens to the push service's server-sent events for this app's key. The stream opens with the
 * first listener; once it ends or fails the connection counts as closed.
 */
public class NotificationListener {

    public interface Listener {
        void onEvent();
    }

    private final OkHttpClient httpClient;
    private final IEnvironment environment;
    private final Settings settings;
    /**
     * One listener per event name; registering the same name again replaces the earlier listener.
     */
    private final Map<String, Listener> listeners = new ConcurrentHashMap<>();
    /**
     * Guarded by the instance lock; it is non-null after the first on and is not reset when the
     * stream closes, so later calls to on only add listeners to the existing stream.
     */
    private EventSource eventSource;
    /**
     * Volatile because the stream's callbacks write it on their own thread while
     * isConnectionClosed reads it from others.
     */
    private volatile boolean closed;

    public NotificationListener(OkHttpClient httpClient, IEnvironment environment, Settings settings) {
        this.httpClient = httpClient;
        this.environment = environment;
        this.settings = settings;
    }

    public synchronized void on(String eventName, Listener listener) {
        listeners.put(eventName, listener);
        if (eventSource == null) {
            // The URL is the environment's push URL, a slash, then the app key, for example
            // {pushURL}/{roxKey}.
            Request request = new Request.Builder()
                    .url(environment.getPushURL() + "/" + settings.getRoxKey())
                    .build();
            eventSource = EventSources.createFactory(httpClient).newEventSource(request, new EventSourceListener() {
                @Override
                public void onEvent(EventSource source, String id, String type, String data) {
                    // Events that have no type, or a type nobody listens for, are dropped; the
                    // event data is not passed on, only the listener's onEvent is called.
                    Listener eventListener = type == null ? null : listeners.get(type);
                    if (eventListener != null) {
                        eventListener.onEvent();
                    }
                }

                @Override
                public void onClosed(EventSource source) {
                    closed = true;
                }

                @Override
                public void onFailure(EventSource source, Throwable t, Response response) {
                    Logging.getLogger().debug("Push connection failed: " + (t != null ? t : response));
                    closed = true;
                }
            });
        }
    }

    public boolean isConnectionClosed() {
        return closed;
    }

    public synchronized void close() {
        // Set before cancelling, so isConnectionClosed reports closed even when close runs before
        // any stream was opened.
        closed = true;
        if (eventSource != null) {
            eventSource.cancel();
        }
    }
}
