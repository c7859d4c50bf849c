package io.rollout.sdk.xaaf.flags;

import io.rollout.sdk.xaaf.client.Freeze;
import io.rollout.sdk.xaaf.events.Pubsub;

import java.util.Collection;

/**
 * Gives the app-wide freeze to the flags dispatched and to every flag registered later.
 */
public class FlagFreezeDispatcher {
    private final Freeze freeze;

    public FlagFreezeDispatcher(Pubsub<BaseVariant> pubsub, Freeze freeze) {
        this.freeze = freeze;
        // The listener covers flags added after construction. dispatch covers those added before.
        pubsub.addListener(FeatureFlagsRepository.flagAddedEvent, (eventName, variant) -> variant.setFreeze(freeze));
    }

    public void dispatch(Collection<BaseVariant> flags) {
        for (BaseVariant variant : flags) {
            variant.setFreeze(freeze);
        }
    }
}
