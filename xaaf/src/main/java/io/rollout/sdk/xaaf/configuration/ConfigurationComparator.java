/*
 * Chooses, between two cached configuration loaders, the one whose stored response carries the
 * later "signed_date". Both responses are loaded and parsed again on every call to getNewer. When
 * a loader or its response is missing, the other one is returned. When parsing fails, the first
 * loader is returned.
 */
package io.rollout.sdk.xaaf.configuration;

import io.rollout.sdk.xaaf.logging.Logging;
import io.rollout.sdk.xaaf.networking.Response;
import io.rollout.sdk.xaaf.utils.StringUtils;

import java.util.Date;

import org.json.JSONObject;

public class ConfigurationComparator {

  private final CachedConfigurationLoader firstConfiguration;
  private final CachedConfigurationLoader secondConfiguration;

  public ConfigurationComparator(CachedConfigurationLoader firstConfiguration,
      CachedConfigurationLoader secondConfiguration) {

    this.firstConfiguration = firstConfiguration;
    this.secondConfiguration = secondConfiguration;
  }

  public CachedConfigurationLoader getNewer() {
    // Dates are compared only when both loaders exist and both return a response.
    if (firstConfiguration != null && secondConfiguration != null) {
      Response firstConf = firstConfiguration.load();
      Response secondConf = secondConfiguration.load();

      if (firstConf != null && secondConf != null) {
        try {

          JSONObject firstJsonConfig = new JSONObject(firstConf.getString());
          String firstConfDate = firstJsonConfig.getString("signed_date");

          JSONObject secondJsonConfig = new JSONObject(secondConf.getString());
          String secondConfDate = secondJsonConfig.getString("signed_date");

          Date config1Date = StringUtils.utcStringToDate(firstConfDate);
          Date config2Date = StringUtils.utcStringToDate(secondConfDate);
          // after is strict, so equal dates return the second loader. For example, if both are
          // signed at the same instant, secondConfiguration wins.
          if (config1Date.after(config2Date)) {
            return firstConfiguration;
          } else {
            return secondConfiguration;
          }
        } catch (Exception e) {
          // Just log the error and return some configuration
          Logging.getLogger().error("error while parsing configuration dates", e);
          // Any failure, such as invalid JSON, a missing "signed_date" or an unparsable date,
          // falls back to the first loader.
          return firstConfiguration;
        }
      } else {
        // If neither loader has a stored response, the second loader is returned.
        if (firstConf != null) {
          return firstConfiguration;
        } else {
          return secondConfiguration;
        }
      }
    } else {
      // If both loaders are null, this returns null.
      if (firstConfiguration != null) {
        return firstConfiguration;
      } else {
        return secondConfiguration;
      }
    }
  }
}
