/*
 * Wraps a DynamicAPI and forwards each call to it. The flag and variant lookups pass null in the
 * context slot, so callers need only a name and a default. The remote-configuration getters pass
 * their arguments through unchanged.
 */
package io.rollout.sdk.xaaf.android.client;

import io.rollout.sdk.xaaf.client.DynamicAPI;

/**
 * rox dynamic api extension
 */
public class RoxDynamicAPI {

    /**
     * Set once in the constructor; every method delegates to it.
     */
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
        // The options array is passed on as given, and the trailing null fills the context slot.
        return api.value(flagName, defaultValue, rawVariantOptions, null);
    }

    // Remote configuration getter methods
    public boolean getBool(String propertyName, boolean fallback) {
        return api.getBool(propertyName, fallback);
    }

    public String getString(String propertyName, String fallback) {
        return api.getString(propertyName, fallback);
    }

    public int getInt(String propertyName, int fallback) {
        return api.getInt(propertyName, fallback);
    }

    public double getDouble(String propertyName, double fallback) {
        return api.getDouble(propertyName, fallback);
    }
}
