package io.rollout.sdk.xaaf.client;

/**
 * Interface representing the proxy's creation function.
 */
public interface ProxyCreator {
    /**
     * Receives the app key, the rollout id and the roxy id, and returns a String.
     */
    String onProxyCreation(String appKey, String rolloutId, String roxyId);
}
