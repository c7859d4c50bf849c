package io.rollout.sdk.xaaf.analytics.queue;

import io.rollout.sdk.xaaf.analytics.serialization.Serializer;
import io.rollout.sdk.xaaf.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * All access to the wrapped queue is serialized on one monitor. Items are stored as encoded bytes
 * and decoded to T on the way out.
 */
public class SynchronizedQueue<T> {

    private final Queue queue;
    private final Object lock;
    private Logger logger;

    public SynchronizedQueue(Queue delegateQueue, Logger logger) {
        this.queue = delegateQueue;
        // Locking on this instance means outside code that synchronizes on it also blocks queue
        // operations.
        this.lock = this;
        this.logger = logger;
    }

    /**
     * add item to end of queue
     *
     * @param json json object encoded in bytes
     * @throws IOException
     */
    public void add(byte[] json) throws IOException {
        synchronized (lock) {
            queue.add(json);
        }
    }

    public int size() {
        synchronized (lock) {
            return queue.size();
        }
    }

    /**
     * remove a number of items from the queue, at the defined batch size
     *
     * @param serializer serializer used to parse the removed items
     * @param batchSize  how many events to send in one batch
     * @return a list with the parsed events of the batch
     * @throws IOException
     */
    public List<T> remove(Serializer<T> serializer, int batchSize) throws IOException {
        synchronized (lock) {

            List<T> arrangedList = new ArrayList<T>();
            // Clamps the batch to what is queued so queue.remove never runs past the end.
            // Example: 3 queued, batchSize 10, removes 3. The nested size() calls re-enter the
            // same reentrant monitor.
            if (this.size() < batchSize) {
                batchSize = this.size();
            }

            List list = queue.remove(batchSize);
            for (int index = 0; index < list.size(); index++) {
                // An item that fails to parse is skipped; the items after it are still returned.
                try {
                    arrangedList.add(serializer.fromJson((byte[]) list.get(index)));
                } catch (JSONException e) {
                    logger.error("Failed to parse event from queue", e);
                }
            }
            return arrangedList;
        }
    }

    /**
     * Reads up to max decoded events from the head without removing them, except items that fail
     * to parse, which are dropped so later reads skip them.
     */
    public List<T> peek(Serializer<T> serializer, int max) {
        synchronized (lock) {
            List<T> arrangedList = new ArrayList<T>();

            Iterator<byte[]> iterator = queue.iterator();
            while (iterator.hasNext() && arrangedList.size() < max) {
                byte[] cur = iterator.next();
                try {
                    arrangedList.add(serializer.fromJson(cur));
                } catch (JSONException e) {
                    logger.error("Failed to parse event from queue", e);
                    // Needs an iterator that supports removal. MemoryQueue's LinkedList iterator
                    // does.
                    iterator.remove();
                }
            }


            return arrangedList;
        }
    }

    /**
     * A failed clear is logged, not rethrown, so callers cannot tell whether the queue was
     * emptied.
     */
    public void reset() {
        synchronized (lock) {
            try {
                queue.clear();
            } catch (IOException e) {
                logger.error("Failed to reset the analytics queue", e);
            }
        }
    }
}
