/*
 * Answers flag and remote variable reads by name, using the shared repositories. flag and
 * remoteVariable look a name up and, while holding a lock on that repository, create and add an
 * entity from the EntitiesProvider when none is found. Concurrent first reads of one name through
 * here therefore end with a single entity. The public methods then check the entity's kind or its
 * value's type and answer the caller's default on a mismatch.
 */
package io.rollout.sdk.xaaf.client;

import io.rollout.sdk.xaaf.context.Context;
import io.rollout.sdk.xaaf.flags.BaseFlag;
import io.rollout.sdk.xaaf.flags.BaseVariant;
import io.rollout.sdk.xaaf.flags.FeatureFlagsRepository;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationRepository;

import java.util.function.Supplier;

/**
 * Reads flags and remote variables by name, creating and registering each on first use. A name
 * already registered as another kind answers the default.
 */
public class DynamicAPI {
    private final FeatureFlagsRepository featureFlagsRepository;
    private final RemoteConfigurationRepository remoteConfigurationRepository;
    private final EntitiesProvider entitiesProvider;

    public DynamicAPI(FeatureFlagsRepository featureFlagsRepository,
                      RemoteConfigurationRepository remoteConfigurationRepository,
                      EntitiesProvider entitiesProvider) {
        this.featureFlagsRepository = featureFlagsRepository;
        this.remoteConfigurationRepository = remoteConfigurationRepository;
        this.entitiesProvider = entitiesProvider;
    }

    public boolean isEnabled(String name, boolean defaultValue, Context context) {
        BaseVariant flag = flag(name, () -> entitiesProvider.createFlag(defaultValue));
        // A name first created as a plain variant fails the instanceof check, so the read answers
        // defaultValue.
        return flag instanceof BaseFlag ? ((BaseFlag) flag).isEnabled(context) : defaultValue;
    }

    public String value(String name, String defaultValue, Context context) {
        // Passes an empty options array when the caller gives none.
        return value(name, defaultValue, new String[0], context);
    }

    public String value(String name, String defaultValue, String[] options, Context context) {
        BaseVariant variant = flag(name, () -> entitiesProvider.createVariant(defaultValue, options));
        // The check is reversed from isEnabled. A BaseFlag under this name gives defaultValue; any
        // other variant is read through getValue, which reports an impression.
        return variant instanceof BaseFlag ? defaultValue : variant.getValue(context);
    }

    public boolean getBool(String name, boolean fallback) {
        return remoteVariable(name, Boolean.class, fallback, () -> entitiesProvider.createRemoteConfigurationBool(fallback));
    }

    public String getString(String name, String fallback) {
        return remoteVariable(name, String.class, fallback, () -> entitiesProvider.createRemoteConfigurationString(fallback));
    }

    public int getInt(String name, int fallback) {
        return remoteVariable(name, Integer.class, fallback, () -> entitiesProvider.createRemoteConfigurationInt(fallback));
    }

    public double getDouble(String name, double fallback) {
        return remoteVariable(name, Double.class, fallback, () -> entitiesProvider.createRemoteConfigurationDouble(fallback));
    }

    private BaseVariant flag(String name, Supplier<BaseVariant> create) {
        synchronized (featureFlagsRepository) {
            BaseVariant variant = featureFlagsRepository.getFeatureFlagByName(name);
            if (variant == null) {
                // The supplier runs only on a miss, so a later call's default is ignored.
                // isEnabled("x", true) followed by isEnabled("x", false) both read the flag
                // created with true.
                variant = create.get();
                featureFlagsRepository.addFeatureFlag(variant, name);
            }
            return variant;
        }
    }

    private <T> T remoteVariable(String name, Class<T> type, T fallback, Supplier<RemoteConfigurationBase<T>> create) {
        RemoteConfigurationBase remoteVariable;
        synchronized (remoteConfigurationRepository) {
            remoteVariable = remoteConfigurationRepository.getRemoteVariableByName(name);
            if (remoteVariable == null) {
                remoteVariable = create.get();
                remoteConfigurationRepository.addRemoteVariable(remoteVariable, name);
            }
        }
        // Passes a null context. The type check covers names first created with another type:
        // getInt on a name made by getString finds a String and returns the fallback, as it also
        // does for a null value.
        Object value = remoteVariable.getValue(null);
        return type.isInstance(value) ? type.cast(value) : fallback;
    }
}
