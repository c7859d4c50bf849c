/*
 * The kinds of failure a configuration fetch can report in its results.
 */
package io.rollout.sdk.xaaf.client;

public enum FetcherError {
    CorruptedJson,
    SignatureVerificationError,
    NetworkError,
    Unknown
}
