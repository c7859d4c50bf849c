/*
 * Where an applied configuration came from, or that fetching failed.
 */
package io.rollout.sdk.xaaf.client;

public enum FetcherStatus {
    AppliedFromEmbedded,
    AppliedFromLocalStorage,
    AppliedFromNetwork,
    ErrorFetchedFailed
}
