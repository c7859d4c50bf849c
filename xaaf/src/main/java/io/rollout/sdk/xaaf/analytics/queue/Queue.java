/*
 * Defines a store of byte arrays with add, batch remove, clear and iteration; its builder returns
 * the in-memory implementation.
 */
package io.rollout.sdk.xaaf.analytics.queue;

import java.io.IOException;
import java.util.List;

public interface Queue extends Iterable<byte[]> {

    void add(byte[] data) throws IOException;

    int size();

    List remove(int number) throws IOException;

    void clear() throws IOException;

    class Builder {

        public Queue memoryQueue() {
            return new MemoryQueue();
        }
    }
}
