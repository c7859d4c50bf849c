/*
 * A cache loader that stores nothing: update discards its response and load always returns null,
 * so no cached configuration is ever served.
 */
package io.rollout.sdk.xaaf.configuration;

import io.rollout.sdk.xaaf.networking.Response;

public class DisabledCacheConfiguration implements CachedConfigurationLoader {
    public DisabledCacheConfiguration() {
    }

    public void update(final Response config) {
    }

    @Override
    public Response load() {
        return null;
    }
}
