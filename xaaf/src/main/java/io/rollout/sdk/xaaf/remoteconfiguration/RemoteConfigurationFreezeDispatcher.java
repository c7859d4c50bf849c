/*
 * Applies one freeze to remote variables. The constructor's listener gives it to each variable
 * registered afterwards, and dispatch covers those already present. Once it is set,
 * RemoteConfigurationBase.getValue keeps its first computed value until an unfreeze at that level
 * or above.
 */
package io.rollout.sdk.xaaf.remoteconfiguration;

import io.rollout.sdk.xaaf.client.Freeze;
import io.rollout.sdk.xaaf.events.Pubsub;

import java.util.Collection;

/**
 * Gives the app-wide freeze to the remote variables dispatched and to every one registered later.
 */
public class RemoteConfigurationFreezeDispatcher {
    private final Freeze freeze;

    public RemoteConfigurationFreezeDispatcher(Pubsub<RemoteConfigurationBase> pubsub, Freeze freeze) {
        this.freeze = freeze;
        pubsub.addListener(RemoteConfigurationRepository.remoteVariableAddedEvent,
                (eventName, remoteVariable) -> remoteVariable.setFreeze(freeze));
    }

    public void dispatch(Collection<RemoteConfigurationBase> remoteVariables) {
        for (RemoteConfigurationBase remoteVariable : remoteVariables) {
            remoteVariable.setFreeze(freeze);
        }
    }
}
