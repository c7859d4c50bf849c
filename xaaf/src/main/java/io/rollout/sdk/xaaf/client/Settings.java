package io.rollout.sdk.xaaf.client;

/**
 * What the host platform tells the SDK about this app.
 */
public interface Settings {
    /**
     * The environment whose service URLs the SDK is given.
     */
    IEnvironment getRolloutEnvironment();

    boolean isCachingDisabled();

    boolean shouldPerformPeriodicFetch();

    String getRoxKey();

    /**
     * A folder the SDK may write its archives to, or null for none.
     */
    String getWritableCachePath();
}
