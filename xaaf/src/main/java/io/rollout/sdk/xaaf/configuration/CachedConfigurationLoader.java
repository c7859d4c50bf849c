/*
 * Loads a stored configuration response and replaces it with a newer one.
 */
package io.rollout.sdk.xaaf.configuration;

import io.rollout.sdk.xaaf.networking.Response;

public interface CachedConfigurationLoader {
  Response load();
  void update(Response configuration);
}
