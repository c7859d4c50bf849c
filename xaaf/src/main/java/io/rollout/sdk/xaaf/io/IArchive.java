package io.rollout.sdk.xaaf.io;

import java.util.Map;

/**
 * Stores objects under keys, each through a mapper to and from a map of serializable values.
 */
public interface IArchive {

    /**
     * toMap's values must be serializable to be stored by ObjectsArchive; fromMap gets back a copy
     * of that map.
     */
    interface ObjectMapper<T> {
        Map<String, Object> toMap(T object);

        T fromMap(Map<String, Object> map);
    }

    /**
     * Null when nothing is stored under the key.
     */
    <T> T unarchiveObject(ObjectMapper<T> mapper, String key);

    <T> void archiveObject(T object, ObjectMapper<T> mapper, String key);
}
