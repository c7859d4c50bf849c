package io.rollout.sdk.xaaf.android.client;

import io.rollout.sdk.xaaf.client.DynamicAPI;

/**
 * rox dynamic api extension
 */
public class RoxDynamicAPI {

    private DynamicAPI api;

    /**
     * constructor
     */
    public RoxDynamicAPI(DynamicAPI dynamicAPI) {
        api = dynamicAPI;
    }

    // Is enabled without a context
    public boolean isEnabled(String flagName, boolean defaultValue) {
        return api.isEnabled(flagName, defaultValue, null);
    }

    // Variant methods without a context
    public String value(String flagName, String defaultValue) {
        return api.value(flagName, defaultValue, null);
    }

    public String value(String flagName, String defaultValue, String[] rawVariantOptions) {
        return api.value(flagName, defaultValue, rawVariantOptions, null);
    }

    // Remote configuration getter methods
    public boolean getBool(String properyName, boolean fallback) {
        return api.getBool(properyName, fallback);
    }

    public String getString(String properyName, String fallback) {
        return api.getString(properyName, fallback);
    }

    public int getInt(String properyName, int fallback) {
        return api.getInt(properyName, fallback);
    }

    public double getDouble(String properyName, double fallback) {
        return api.getDouble(properyName, fallback);
    }
}
