/*
 * Wraps a caller's impression notifier so that each impression is first reported to analytics and
 * then forwarded to that notifier. An event is sent only when an analytics object was given, the
 * impression has an experiment, the ANALYTICS internal flag is enabled and Roxy mode is off. Any
 * exception raised while reporting is logged and swallowed, so the wrapped notifier is still
 * called.
 */
package io.rollout.sdk.xaaf.client;

import io.rollout.sdk.xaaf.analytics.Analytics;
import io.rollout.sdk.xaaf.analytics.ImpressionEvent;
import io.rollout.sdk.xaaf.flags.Impression;
import io.rollout.sdk.xaaf.flags.InternalFlags;
import io.rollout.sdk.xaaf.logging.Logging;
import io.rollout.sdk.xaaf.properties.CustomPropertiesRepository;
import io.rollout.sdk.xaaf.properties.CustomProperty;
import io.rollout.sdk.xaaf.reporting.DeviceProperties;

import java.util.Date;

/**
 * A class that wraps user's impression notifier with a notifier that sends analytics
 */
public class MergedImpressionNotifier implements ImpressionNotifier {

  private ImpressionNotifier impressionNotifier;
  private DeviceProperties deviceProperties;
  private Analytics analytics;
  private InternalFlags internalFlags;
  private boolean isRoxyMode;
  private CustomPropertiesRepository customPropertiesRepository;

  /**
   * Creates a new ImpressionNotifier
   *
   * @param otherImpressionNotifier    Another impression notifier to forward calls to
   * @param deviceProperties           Device Properties will be used to create the
   *                                   analytics
   * @param analytics                  Analytics used to send impressions to Analytics
   *                                   server
   * @param internalFlags              InternalFlags used to determine if analytics are
   *                                   enabled
   * @param isRoxyMode                 Whether running in Roxy mode, in which no analytics are sent
   * @param customPropertiesRepository customPropertiesRepository used to access distinctId
   */
  public MergedImpressionNotifier(ImpressionNotifier otherImpressionNotifier,
      DeviceProperties deviceProperties,
      Analytics analytics,
      InternalFlags internalFlags,
      boolean isRoxyMode,
      CustomPropertiesRepository customPropertiesRepository) {
    impressionNotifier = otherImpressionNotifier;
    this.deviceProperties = deviceProperties;
    this.analytics = analytics;
    this.internalFlags = internalFlags;
    this.isRoxyMode = isRoxyMode;
    this.customPropertiesRepository = customPropertiesRepository;
  }

  @Override
  public void onImpression(Impression impression) {

    // A null analytics object turns off reporting completely, but the impression is still
    // forwarded below.
    if (analytics != null) {
      try {
        Logging.getLogger()
            .debug("Received analytics impression for flag " + impression.getValue().getName());

        if (impression.getExperiment() != null && internalFlags
            .isEnabled(InternalFlags.InternalFlagNames.ANALYTICS)
            && !isRoxyMode) {
          Logging.getLogger()
              .debug("Sending analytics impression for flag " + impression.getValue().getName());
          // The "rox."-prefixed distinct-id custom property is looked up first so it can serve as
          // the fallback.
          CustomProperty distinctIdProperty = customPropertiesRepository.getCustomPropertyByName(
              "rox." + DeviceProperties.PropertyType.DISTINCT_ID.toString());

          CustomProperty property = customPropertiesRepository.getCustomPropertyByName(
              impression.getExperimentModel().getStickinessProperty());

          // If the experiment's stickiness property is not registered, the distinct-id property is
          // used instead.
          if (property == null) {
            property = distinctIdProperty;
          }

          // The property is evaluated against the impression's context. Only a String result
          // becomes the id. A missing property, null or a non-string value falls back to the
          // device's own distinct id.
          Object value = property != null ? property.getValue(impression.getContext()) : null;

          String distinctId;
          if (value instanceof String) {
            distinctId = (String) value;
          } else {
            distinctId = deviceProperties.getDistinctId();
          }

          // When this system property is set, its value replaces the current time. A value that is
          // not a number throws NumberFormatException, which the catch below logs; the event is
          // then not sent.
          String timeSystemProperty = System.getProperty("rox.analytics.ms");
          long timestamp = new Date().getTime();
          if (timeSystemProperty != null) {
            timestamp = Long.parseLong(timeSystemProperty);
          }
          // The experiment version is always reported as "0".
          analytics.report(new ImpressionEvent.Builder()
              .withDistinctId(distinctId)
              .withExperimentId(impression.getExperiment().getIdentifier())
              .withExperimentVersion("0")
              .withFlag(impression.getValue().getName())
              .withTime(timestamp)
              .withValue(impression.getValue().getValue())
              .build());
        }
      } catch (Exception e) {
        // Catching every exception here keeps a reporting failure from blocking the forwarding
        // step.
        Logging.getLogger().error("Error while reporting analytics", e);
      }
    }

    // Forwarding runs after the reporting attempt, whatever its outcome.
    if (impressionNotifier != null) {
      impressionNotifier.onImpression(impression);
    }
  }

}
