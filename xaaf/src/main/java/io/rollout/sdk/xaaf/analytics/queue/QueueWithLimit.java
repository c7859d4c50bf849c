/*
 * Wraps another queue and caps its length: when the cap is reached, one item is dropped from the
 * delegate before the new one is added. Every other call passes straight through.
 */
package io.rollout.sdk.xaaf.analytics.queue;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class QueueWithLimit implements Queue {

    public QueueWithLimit(Queue delegateQueue, int limit) {
        this.delegateQueue = delegateQueue;
        this.limit = limit;
    }

    private Queue delegateQueue;
    private int limit;

    @Override
    public void add(byte[] data) throws IOException {
        // Eviction happens only when size equals limit exactly. With limit 3 and three items held,
        // adding a fourth first calls remove(1), so size stays 3.
        if (delegateQueue.size() == limit) {
            delegateQueue.remove(1);
        }

        delegateQueue.add(data);
    }

    @Override
    public int size() {
        return delegateQueue.size();
    }

    @Override
    public List remove(int number) throws IOException {
        return delegateQueue.remove(number);
    }

    @Override
    public Iterator<byte[]> iterator() {
        return delegateQueue.iterator();
    }

    @Override
    public void clear() throws IOException {
        delegateQueue.clear();
    }
}
