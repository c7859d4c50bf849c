/*
 * Receives the result of each configuration fetch, success or failure.
 */
package io.rollout.sdk.xaaf.client;

public interface ConfigurationFetchedHandler {

    void onConfigurationFetched(FetcherResults results);
}
