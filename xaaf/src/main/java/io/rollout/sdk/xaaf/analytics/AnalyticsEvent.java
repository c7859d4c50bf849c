package io.rollout.sdk.xaaf.analytics;

/**
 * An event queued for the analytics service.
 */
public interface AnalyticsEvent {
}
