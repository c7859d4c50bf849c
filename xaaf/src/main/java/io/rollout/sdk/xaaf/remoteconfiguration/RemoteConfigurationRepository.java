/*
 * Stores remote variables by full name and publishes each registration. That is how the setter and
 * the freeze dispatcher reach variables registered after they were created.
 */
package io.rollout.sdk.xaaf.remoteconfiguration;

import io.rollout.sdk.xaaf.events.Pubsub;
import io.rollout.sdk.xaaf.utils.StringUtils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered remote variables by full name; each addition is published as remoteVariableAddedEvent.
 */
public class RemoteConfigurationRepository {
    public static final String remoteVariableAddedEvent = "remoteVariableAdded";

    private final Map<String, RemoteConfigurationBase> remoteVariables = new ConcurrentHashMap<>();
    private final Pubsub<RemoteConfigurationBase> pubsub;

    public RemoteConfigurationRepository(Pubsub<RemoteConfigurationBase> pubsub) {
        this.pubsub = pubsub;
    }

    public void addRemoteVariable(RemoteConfigurationBase remoteVariable, String name) {
        // The name is set before publishing, since listeners match configuration models by the
        // variable's name.
        remoteVariable.setName(name);
        // A second variable under the same name replaces the first in the map, and it is published
        // too.
        remoteVariables.put(name, remoteVariable);
        pubsub.publish(remoteVariableAddedEvent, remoteVariable);
    }

    public RemoteConfigurationBase getRemoteVariableByName(String name) {
        return name == null ? null : remoteVariables.get(name);
    }

    public Map<String, RemoteConfigurationBase> getAllRemoteVariables() {
        return remoteVariables;
    }

    /**
     * A null namespace answers all; "a.b" answers the variables named "a.b.<field>".
     */
    public Collection<RemoteConfigurationBase> getRemoteVariablesForNamespace(String namespace) {
        // Example: with "a.b.x", "a.b.c.y" and "z" stored, namespace "a.b" answers only "a.b.x",
        // and "" answers only "z".
        return StringUtils.inNamespace(remoteVariables, namespace);
    }

    public void clearAll() {
        remoteVariables.clear();
    }
}
