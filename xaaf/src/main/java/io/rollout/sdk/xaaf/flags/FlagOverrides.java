/*
 * Holds hand-set flag values in a concurrent map that is loaded once from the archive under one
 * key and written back whole after every change. Reads go straight to the map, while the mutating
 * methods are synchronized, so each write to the archive follows its own change in order. The
 * class is its own ObjectMapper and converts between the string map and the archive's map of
 * objects.
 */
package io.rollout.sdk.xaaf.flags;

import io.rollout.sdk.xaaf.io.IArchive;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values set by hand for flags by name. They win over every other value and are kept in the
 * archive, so a new FlagOverrides on the same archive has them too.
 */
public class FlagOverrides implements IArchive.ObjectMapper<Map<String, String>> {
    /**
     * The archive key of the stored map; changing it leaves the overrides saved earlier unread.
     */
    private static final String KEY = "overrides";

    private final IArchive archive;
    private final Map<String, String> overrides = new ConcurrentHashMap<>();

    public FlagOverrides(IArchive archive, FeatureFlagsRepository repository) {
        this.archive = archive;
        // Null when nothing was stored, as on a first run or with GhostObjectsArchive, and the map
        // then stays empty.
        Map<String, String> stored = archive.unarchiveObject(this, KEY);
        if (stored != null) {
            overrides.putAll(stored);
        }
    }

    public boolean hasOverride(String flagName) {
        // The null check is needed because ConcurrentHashMap rejects null keys.
        return flagName != null && overrides.containsKey(flagName);
    }

    public String getOverride(String flagName) {
        return flagName == null ? null : overrides.get(flagName);
    }

    public synchronized void setOverride(String flagName, String value) {
        // A null name or a null value throws here, since ConcurrentHashMap allows neither.
        overrides.put(flagName, value);
        // The full map is saved on each change, so the stored copy matches memory after every
        // call.
        archive.archiveObject(overrides, this, KEY);
    }

    public synchronized void clearOverride(String flagName) {
        overrides.remove(flagName);
        archive.archiveObject(overrides, this, KEY);
    }

    public synchronized void clearOverrides() {
        overrides.clear();
        archive.archiveObject(overrides, this, KEY);
    }

    @Override
    public Map<String, Object> toMap(Map<String, String> object) {
        return new HashMap<>(object);
    }

    @Override
    public Map<String, String> fromMap(Map<String, Object> map) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // String.valueOf makes any stored value readable as text; a null value becomes the
            // string "null".
            result.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return result;
    }
}
