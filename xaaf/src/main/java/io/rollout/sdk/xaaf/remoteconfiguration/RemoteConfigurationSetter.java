/*
 * Matches configuration models to remote variables by name and hands each variable the parser and
 * its model. This happens when a new configuration arrives and when a variable is registered later
 * through remoteVariableAddedEvent. A variable with no matching model gets a null model, so its
 * getValue falls back to its default.
 */
package io.rollout.sdk.xaaf.remoteconfiguration;

import io.rollout.sdk.xaaf.client.Freeze;
import io.rollout.sdk.xaaf.events.Pubsub;
import io.rollout.sdk.xaaf.roxx.Parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gives each remote variable, registered now or later, the model of the last configuration that
 * names it.
 */
public class RemoteConfigurationSetter {
    private final RemoteConfigurationRepository repository;
    private final Parser parser;
    private volatile List<RemoteConfigurationModel> models = new ArrayList<>();

    public RemoteConfigurationSetter(RemoteConfigurationRepository repository, Parser parser,
                                     Pubsub<RemoteConfigurationBase> pubsub) {
        this.repository = repository;
        this.parser = parser;
        pubsub.addListener(RemoteConfigurationRepository.remoteVariableAddedEvent,
                (eventName, remoteVariable) -> setRemoteVariable(remoteVariable));
    }

    public void setForRemoteVariables(List<RemoteConfigurationModel> remoteVariables) {
        // The list is replaced before the loop, so a variable published meanwhile is matched
        // against the new models.
        models = remoteVariables;
        for (RemoteConfigurationBase remoteVariable : repository.getAllRemoteVariables().values()) {
            setRemoteVariable(remoteVariable);
        }
    }

    private void setRemoteVariable(RemoteConfigurationBase remoteVariable) {
        RemoteConfigurationModel found = null;
        // There is no break, so with two models of the same name the later one in the list wins.
        for (RemoteConfigurationModel model : models) {
            if (model.getName().equals(remoteVariable.getName())) {
                found = model;
            }
        }
        remoteVariable.setForEvaluation(parser, found);
    }

    public void unfreeze(Collection<RemoteConfigurationBase> remoteVariables, Freeze freeze) {
        for (RemoteConfigurationBase remoteVariable : remoteVariables) {
            remoteVariable.unfreeze(freeze);
        }
    }
}
