/*
 * Carries one flag read for an analytics batch: when it happened, a distinct id, the experiment
 * and its version, the flag name and the value seen. The nested Builder fills a single instance
 * field by field, and getType always returns the fixed tag IMPRESSION whatever the fields hold.
 */
package io.rollout.sdk.xaaf.analytics;

/**
 * One read of an experiment's flag, as reported to the analytics service.
 */
public class ImpressionEvent implements AnalyticsEvent {
    /**
     * Stays 0 when withTime is never called, just as each string field stays null when its with
     * method is skipped.
     */
    private long time;
    private String distinctId;
    private String experimentId;
    private String experimentVersion;
    private String flag;
    private String value;

    public long getTime() {
        return time;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public String getExperimentVersion() {
        return experimentVersion;
    }

    public String getFlag() {
        return flag;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return "IMPRESSION";
    }

    public static class Builder {
        private final ImpressionEvent event = new ImpressionEvent();

        public Builder withTime(long time) {
            event.time = time;
            return this;
        }

        public Builder withDistinctId(String distinctId) {
            event.distinctId = distinctId;
            return this;
        }

        public Builder withExperimentId(String experimentId) {
            event.experimentId = experimentId;
            return this;
        }

        public Builder withExperimentVersion(String experimentVersion) {
            event.experimentVersion = experimentVersion;
            return this;
        }

        public Builder withFlag(String flag) {
            event.flag = flag;
            return this;
        }

        public Builder withValue(String value) {
            event.value = value;
            return this;
        }

        /**
         * Hands out the builder's own instance, so reusing the builder after build alters the
         * event already returned.
         */
        public ImpressionEvent build() {
            return event;
        }
    }
}
