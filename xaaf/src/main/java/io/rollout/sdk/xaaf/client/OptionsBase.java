/*
 * Holds the options that concrete client option types share. The protected constructor sets the
 * fetched-configuration handler, impression notifier, Roxy URL and self-managed options. A fetch
 * interval starts at the default, and subclasses may change it. The nested Builder has the same
 * fields plus a logger, for subclass builders to fill in.
 */
package io.rollout.sdk.xaaf.client;

import io.rollout.sdk.xaaf.logging.Logger;

import java.net.URL;

public abstract class OptionsBase {

  public static abstract class Builder {
    protected ConfigurationFetchedHandler configurationFetchedHandler;
    protected ImpressionNotifier impressionNotifier;
    protected URL roxyURL;
    protected SelfManagedOptions selfManagedOptions;
    protected Logger logger;
  }

  /**
   * The default fetch interval is 60 seconds.
   */
  public static final long FETCH_INTERVAL_DEFAULT_SEC = 60L;

  private final ConfigurationFetchedHandler configurationFetchedHandler;
  private final ImpressionNotifier impressionNotifier;
  private URL roxyURL;
  private final SelfManagedOptions selfManagedOptions;

  /**
   * This field is protected so subclasses can replace the default before it is read.
   */
  protected long fetchIntervalInSeconds = FETCH_INTERVAL_DEFAULT_SEC;


  protected OptionsBase(
      ConfigurationFetchedHandler configurationFetchedHandler,
      ImpressionNotifier impressionNotifier,
      URL roxyURL,
      SelfManagedOptions selfManagedOptions) {
    this.configurationFetchedHandler = configurationFetchedHandler;
    this.impressionNotifier = impressionNotifier;
    this.roxyURL = roxyURL;
    this.selfManagedOptions = selfManagedOptions;
  }

  public ConfigurationFetchedHandler getConfigurationFetchedHandler() {
    return configurationFetchedHandler;
  }

  /**
   * These getters are protected, so only subclasses and this package can reach the notifier and
   * the Roxy URL.
   */
  protected ImpressionNotifier getImpressionNotifier() {
    return impressionNotifier;
  }

  protected URL getRoxyURL(){return roxyURL;}

  public SelfManagedOptions getSelfManagedOptions() {
    return selfManagedOptions;
  }

  public long getFetchIntervalInSeconds() {
    return fetchIntervalInSeconds;
  }
}
