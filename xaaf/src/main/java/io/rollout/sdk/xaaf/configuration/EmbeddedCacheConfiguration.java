/*
 * Serves a configuration embedded at construction until the first update arrives, then defers
 * every load to the parent cache configuration. The embedded bytes are wrapped as an HTTP 200
 * response.
 */
package io.rollout.sdk.xaaf.configuration;

import io.rollout.sdk.xaaf.io.ObjectsArchive;
import io.rollout.sdk.xaaf.networking.Response;

import java.net.HttpURLConnection;

public class EmbeddedCacheConfiguration extends CacheConfiguration {
  private byte[] embeddedConfiguration;
  private boolean updated = false;

  public EmbeddedCacheConfiguration(byte[] embeddedConfiguration, ObjectsArchive objectsArchive) {
    super(objectsArchive);
    this.embeddedConfiguration = embeddedConfiguration;
  }

  @Override
  public Response load() {
    // Once any update has happened, the embedded bytes are never returned again.
    if (updated) {
      return super.load();
    }
    return new Response(HttpURLConnection.HTTP_OK, null, embeddedConfiguration);
  }

  @Override
  public void update(final Response config) {
    super.update(config);
    updated = true;
  }
}
