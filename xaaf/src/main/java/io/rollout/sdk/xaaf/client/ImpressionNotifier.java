package io.rollout.sdk.xaaf.client;

import io.rollout.sdk.xaaf.flags.Impression;

/**
 * Told each time a flag's value is read.
 */
public interface ImpressionNotifier {
    /**
     * MergedImpressionNotifier calls a user's notifier after its own analytics reporting.
     */
    void onImpression(Impression impression);
}
