/*
 * Computes an MD5 key once, at construction, from the device properties listed in propertyTypes.
 * It exposes that key through toString and as query-string parameters. getQueryStringParts reports
 * the names of the property types that fed the hash, the hash itself, and a cache-miss relative
 * path built from the rollout key and the hash.
 */
package io.rollout.sdk.xaaf.configuration;

import io.rollout.sdk.xaaf.client.Settings;
import io.rollout.sdk.xaaf.reporting.DeviceProperties;
import io.rollout.sdk.xaaf.utils.MD5Generator;
import io.rollout.sdk.xaaf.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BUID used to create a key for network calls.
 */
public class BUID {
    /**
     * The same array drives both the hash input and the generator list sent in the query string,
     * so editing it changes both together.
     */
    private static DeviceProperties.PropertyType[] propertyTypes = {
            DeviceProperties.PropertyType.PLATFORM,
            DeviceProperties.PropertyType.APP_KEY,
            DeviceProperties.PropertyType.LIB,
            DeviceProperties.PropertyType.API,
    };

    private final DeviceProperties deviceProperties;

    private final Settings sdkSettings;

    private String buidValue;

    /**
     * Creates a new {@link BUID} object
     */
    public BUID(DeviceProperties deviceProperties, Settings sdkSettings) {

        this.deviceProperties = deviceProperties;
        this.sdkSettings = sdkSettings;
        // The hash is computed only here and stored. Later calls return this stored value and
        // never recompute it.
        this.buidValue = MD5Generator
                .createMD5(this.deviceProperties.getAllProperties(), propertyTypes);
    }

    @Override
    public String toString() {
        return this.buidValue;
    }

    /**
     * Returns the values required for the query string
     *
     * @return A dictionary of key-value pairs to append to the query string
     */
    public Map<String, String> getQueryStringParts() {
        Map<String, String> parts = new HashMap<String, String>();
        List<String> buidGeneratorsList = new ArrayList<String>();
        // The property type names are collected in array order and joined with commas under the
        // buidGeneratorsList key.
        for (DeviceProperties.PropertyType type : propertyTypes) {
            buidGeneratorsList.add(type.toString());
        }
        parts.put(DeviceProperties.PropertyType.buidGeneratorsList.toString(),
                StringUtils.join(",", buidGeneratorsList));
        parts.put(DeviceProperties.PropertyType.BUID.toString(), this.buidValue);

        // For example, rollout key "k" and hash "h" give the path "k/h".
        String cacheMissPath =
                this.deviceProperties.getRolloutKey() + "/" + this.buidValue;

        parts.put(DeviceProperties.PropertyType.CACHE_MISS_RELATIVE_URL.toString(),
                cacheMissPath);
        return parts;
    }
}
