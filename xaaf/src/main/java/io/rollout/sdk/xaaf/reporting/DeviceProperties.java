/*
 * Describes the device and app values the SDK sends as maps from wire name to text.
 */
package io.rollout.sdk.xaaf.reporting;

import java.util.Map;

/**
 * The device and app values the SDK reports, keyed by PropertyType's wire names.
 */
public interface DeviceProperties {

    enum PropertyType {
        PLATFORM("platform"),
        APP_KEY("app_key"),
        LIB("lib_version"),
        API("api_version"),
        APP_RELEASE("app_release"),
        DISTINCT_ID("distinct_id"),
        LANG("language"),
        BUID("buid"),
        buidGeneratorsList("buid_generators_list"),
        CACHE_MISS_RELATIVE_URL("cache_miss_relative_url");

        private final String text;

        PropertyType(String text) {
            this.text = text;
        }

        /**
         * Property maps are indexed by this text, as MD5Generator does with getAllProperties, so
         * the key follows the text, not the constant's name.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    Map<String, String> getAllProperties();

    Map<String, String> getQueryStringParts();

    Map<String, String> getQueryStringPartsForCacheURL();

    String getDistinctId();

    String getLibVersion();

    String getApiVersion();

    String getRolloutKey();

    String getOriginalPlatform();
}
