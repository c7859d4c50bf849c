/*
 * Keeps registered flags in a concurrent map keyed by full name and announces each addition on the
 * shared pubsub, where FeatureFlagsSetter and FlagFreezeDispatcher listen so they can give the new
 * flag its experiment and freeze.
 */
package io.rollout.sdk.xaaf.flags;

import io.rollout.sdk.xaaf.events.Pubsub;
import io.rollout.sdk.xaaf.utils.StringUtils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered flags by full name; each addition is published as flagAddedEvent.
 */
public class FeatureFlagsRepository {
    /**
     * Event name on the shared pubsub; FeatureFlagsSetter and FlagFreezeDispatcher subscribe
     * through this constant.
     */
    public static final String flagAddedEvent = "flagAdded";

    private final Map<String, BaseVariant> flags = new ConcurrentHashMap<>();
    private final Pubsub<BaseVariant> pubsub;

    public FeatureFlagsRepository(Pubsub<BaseVariant> pubsub) {
        this.pubsub = pubsub;
    }

    /**
     * The name is set on the flag before it is stored and published, so listeners that look up its
     * experiment through getName see the registered name; a second flag with the same name
     * replaces the first in the map.
     */
    public void addFeatureFlag(BaseVariant variant, String name) {
        variant.setName(name);
        flags.put(name, variant);
        pubsub.publish(flagAddedEvent, variant);
    }

    public BaseVariant getFeatureFlagByName(String name) {
        // ConcurrentHashMap rejects null keys, so a null name is answered with null here instead
        // of being looked up.
        return name == null ? null : flags.get(name);
    }

    /**
     * Returns the live map, not a copy; FeatureFlagsSetter iterates it while other threads may add
     * flags, which ConcurrentHashMap permits.
     */
    public Map<String, BaseVariant> getAllFlags() {
        return flags;
    }

    /**
     * A null namespace answers all; "a.b" answers the flags named "a.b.<field>".
     */
    public Collection<BaseVariant> getFlagsForNamespace(String namespace) {
        return StringUtils.inNamespace(flags, namespace);
    }

    public void clearAll() {
        // Empties the map without publishing anything, so listeners get no event for the removed
        // flags.
        flags.clear();
    }
}
