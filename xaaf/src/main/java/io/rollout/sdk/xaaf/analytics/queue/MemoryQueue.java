/*
 * Holds queued byte arrays in an in-memory linked list. Items are added at the tail and removed
 * from the head, so they leave in insertion order, and they are lost when the process ends.
 */
package io.rollout.sdk.xaaf.analytics.queue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MemoryQueue implements Queue {

    private final LinkedList<byte[]> items = new LinkedList<byte[]>();

    @Override
    public void add(byte[] obj) throws IOException {
        items.add(obj);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public List remove(int number) throws IOException {
        ArrayList removed = new ArrayList();
        for (int i = 0; i < number; i++) {
            // LinkedList.remove() takes the head and throws NoSuchElementException once the list
            // is empty, so number must not exceed size().
            removed.add(items.remove());
        }
        return removed;
    }

    @Override
    public Iterator<byte[]> iterator() {
        return items.iterator();
    }

    @Override
    public void clear() throws IOException {
        items.clear();
    }
}
