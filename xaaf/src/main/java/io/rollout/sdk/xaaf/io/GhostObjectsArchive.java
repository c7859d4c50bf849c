package io.rollout.sdk.xaaf.io;

/**
 * The archive used when there is no writable path: it keeps nothing.
 */
public class GhostObjectsArchive implements IArchive {

    @Override
    public <T> T unarchiveObject(ObjectMapper<T> mapper, String key) {
        // Always null, as if nothing had ever been stored; writes are dropped.
        return null;
    }

    @Override
    public <T> void archiveObject(T object, ObjectMapper<T> mapper, String key) {
    }
}
