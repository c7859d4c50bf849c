/*
 * Holds one batch for the analytics service: the sender header, the queued events and a timestamp,
 * all fixed at construction and read back through getters.
 */
package io.rollout.sdk.xaaf.analytics;

import java.util.List;

/**
 * A batch of events posted to the analytics service at one time.
 */
public class AnalyticsReport {
    private final AnalyticsReportBase base;
    private final List<AnalyticsEvent> events;
    private final long time;

    public AnalyticsReport(AnalyticsReportBase base, List<AnalyticsEvent> events, long time) {
        this.base = base;
        // The list is kept as passed in, not copied, so later changes made through the caller's
        // reference show in getEvents.
        this.events = events;
        this.time = time;
    }

    public AnalyticsReportBase getBase() {
        return base;
    }

    public List<AnalyticsEvent> getEvents() {
        return events;
    }

    public long getTime() {
        return time;
    }
}
