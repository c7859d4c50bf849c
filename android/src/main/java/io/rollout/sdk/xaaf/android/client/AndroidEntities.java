package io.rollout.sdk.xaaf.android.client;

import io.rollout.sdk.xaaf.client.EntitiesProvider;
import io.rollout.sdk.xaaf.flags.BaseFlag;
import io.rollout.sdk.xaaf.flags.BaseVariant;
import io.rollout.sdk.xaaf.flags.RoxFlag;
import io.rollout.sdk.xaaf.flags.RoxVariant;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.sdk.xaaf.remoteconfiguration.types.RoxConfigurationBool;
import io.rollout.sdk.xaaf.remoteconfiguration.types.RoxConfigurationDouble;
import io.rollout.sdk.xaaf.remoteconfiguration.types.RoxConfigurationInt;
import io.rollout.sdk.xaaf.remoteconfiguration.types.RoxConfigurationString;

/**
 * rox android entities
 */
public class AndroidEntities implements EntitiesProvider {
    /**
     * create flag
     *
     * @param defaultValue default value container
     * @return base flag
     */
    @Override
    public BaseFlag createFlag(boolean defaultValue) {
        // Each call builds a new flag and nothing is cached, so two calls with the same default
        // give separate flags.
        return new RoxFlag(defaultValue);
    }

    /**
     * create variant
     *
     * @param defaultValue default value container
     * @param options      the initial variant options
     * @return base variant
     */
    @Override
    public BaseVariant createVariant(String defaultValue, String[] options) {
        // The options array goes to RoxVariant as is, with no copy made here, so later changes to
        // the caller's array may reach the variant.
        return new RoxVariant(defaultValue, options);
    }

    /**
     * create remote config bool
     *
     * @param defaultValue default value container
     * @return rc bool
     */
    @Override
    public RemoteConfigurationBase<Boolean> createRemoteConfigurationBool(boolean defaultValue) {
        // A primitive default here, so unlike the int, double and string cases it can never be
        // null.
        return new RoxConfigurationBool(defaultValue);
    }

    /**
     * create remote config int
     *
     * @param defaultValue default value container
     * @return rc int
     */
    @Override
    public RemoteConfigurationBase<Integer> createRemoteConfigurationInt(Integer defaultValue) {
        // The boxed default may be null; it is passed on without a check, so any null handling is
        // left to RoxConfigurationInt.
        return new RoxConfigurationInt(defaultValue);
    }

    /**
     * create remote config double
     *
     * @param defaultValue default value container
     * @return rc double
     */
    @Override
    public RemoteConfigurationBase<Double> createRemoteConfigurationDouble(Double defaultValue) {
        // As with the int case, a null default is passed on unchecked.
        return new RoxConfigurationDouble(defaultValue);
    }

    /**
     * create remote config string
     *
     * @param defaultValue default value container
     * @return rc String
     */
    @Override
    public RemoteConfigurationBase<String> createRemoteConfigurationString(String defaultValue) {
        return new RoxConfigurationString(defaultValue);
    }
}
