/*
 * Supplies the platform's own flag, variant and remote variable objects, so DynamicAPI can create
 * any entity it does not find. Each method takes the default the new entity starts from.
 */
package io.rollout.sdk.xaaf.client;

import io.rollout.sdk.xaaf.flags.BaseFlag;
import io.rollout.sdk.xaaf.flags.BaseVariant;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationBase;

/**
 * Creates the platform's flag and remote variable classes for the dynamic API.
 */
public interface EntitiesProvider {
    BaseFlag createFlag(boolean defaultValue);

    BaseVariant createVariant(String defaultValue, String[] options);

    RemoteConfigurationBase<Boolean> createRemoteConfigurationBool(boolean defaultValue);

    /**
     * Takes a boxed default, as the Double form does; DynamicAPI passes its primitive fallback,
     * which autoboxes.
     */
    RemoteConfigurationBase<Integer> createRemoteConfigurationInt(Integer defaultValue);

    RemoteConfigurationBase<Double> createRemoteConfigurationDouble(Double defaultValue);

    RemoteConfigurationBase<String> createRemoteConfigurationString(String defaultValue);
}
