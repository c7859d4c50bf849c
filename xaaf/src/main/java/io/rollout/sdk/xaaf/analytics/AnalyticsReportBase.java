/*
 * Describes who sends an analytics report: the analytics and SDK versions, the rollout key and the
 * platform. The fields have no setters, so only the nested Builder fills them, writing straight
 * into one instance.
 */
package io.rollout.sdk.xaaf.analytics;

/**
 * The header of an analytics report: who sends it.
 */
public class AnalyticsReportBase {
    private String analyticsVersion;
    private String sdkVersion;
    private String rolloutKey;
    private String platform;

    public String getAnalyticsVersion() {
        return analyticsVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getRolloutKey() {
        return rolloutKey;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * Each with method writes into the same instance and returns the builder for chaining. A field
     * never set stays null.
     */
    public static class Builder {
        private final AnalyticsReportBase base = new AnalyticsReportBase();

        public Builder withVersion(String version) {
            base.analyticsVersion = version;
            return this;
        }

        public Builder withSdkVersion(String sdkVersion) {
            base.sdkVersion = sdkVersion;
            return this;
        }

        public Builder withRolloutKey(String rolloutKey) {
            base.rolloutKey = rolloutKey;
            return this;
        }

        public Builder withPlatform(String platform) {
            base.platform = platform;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so a with call made after build still
         * changes the header already handed out.
         */
        public AnalyticsReportBase build() {
            return base;
        }
    }
}
