package io.rollout.sdk.xaaf.android.client;

import io.rollout.sdk.xaaf.android.AndroidLogger;
import io.rollout.sdk.xaaf.client.ConfigurationFetchedHandler;
import io.rollout.sdk.xaaf.client.Freeze;
import io.rollout.sdk.xaaf.client.ImpressionNotifier;
import io.rollout.sdk.xaaf.client.OptionsBase;
import io.rollout.sdk.xaaf.client.ProxyCreator;
import io.rollout.sdk.xaaf.flags.Impression;
import io.rollout.sdk.xaaf.logging.Logger;
import io.rollout.sdk.xaaf.logging.Logging;

/**
 * Rox options store all the configurable options for the SDK. All options should be set by
 * using the {@link RoxOptions.Builder}
 */
public class RoxOptions extends OptionsBase {

    private VerboseLevel verboseLevel;

    private final String platform;

    private Freeze freeze;

    private String version;

    /**
     * Set Verbose logging level
     */
    public enum VerboseLevel {
        VERBOSE_LEVEL_SILENT, VERBOSE_LEVEL_DEBUG
    }

    protected VerboseLevel getVerboseLevel() {
        return verboseLevel;
    }


    protected RoxOptions(VerboseLevel verboseLevel, ConfigurationFetchedHandler configurationFetchedHandler, Logger logger, Freeze freeze, final ImpressionHandler impressionHandler, String platform, ProxyCreator proxyCreator, String version) {
        // Adapts the core ImpressionNotifier to the Android ImpressionHandler, passing only the
        // value and the experiment. With no handler set, impressions are dropped without any
        // error. The last two base-class arguments are always null here.
        super(configurationFetchedHandler, new ImpressionNotifier() {
            @Override
            public void onImpression(Impression impression) {
                if (impressionHandler == null) {
                    return;
                }
                impressionHandler.onImpression(impression.getValue(), impression.getExperiment());
            }
        }, null, null);
        this.freeze = freeze;
        
        this.verboseLevel = verboseLevel;
        // Logging.setLogger is a process-wide setting. Building any RoxOptions, even one never
        // passed to setup, replaces the current logger. verboseLevel reaches only the default
        // AndroidLogger; a custom logger does not receive it.
        if (logger != null) {
            Logging.setLogger(logger);
        } else {
            Logging.setLogger(new AndroidLogger(this.verboseLevel));
        }
        
        this.platform = platform;
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public Freeze getFreeze() {
        return freeze;
    }


    /**
     * Get the current platform
     *
     * @return Current platform
     */
    public String getPlatform() {
        return platform;
    }

    public static class Builder extends OptionsBase.Builder {
        /**
         * Silent by default, so without withVerboseLevel the default AndroidLogger logs nothing.
         */
        private VerboseLevel verboseLevel = VerboseLevel.VERBOSE_LEVEL_SILENT;

        private ProxyCreator proxyCreator;

        private Freeze freeze = null;

        private ImpressionHandler impressionHandler;

        /**
         * Left null unless withPlatform is called, which makes AndroidDeviceProperties report
         * "Android".
         */
        private String platform;

        /**
         * Left null unless withVersion is called, which makes AndroidDeviceProperties fall back to
         * the package versionName.
         */
        private String version;

        /**
         * Sets value for verboseLevel flag
         *
         * @param verboseLevel New value for verboseLevel
         * @return Builder instance (use chaining)
         */
        public Builder withVerboseLevel(VerboseLevel verboseLevel) {
            this.verboseLevel = verboseLevel;
            return this;
        }


        /**
         * Sets a callback for Configuration apply
         *
         * @param configurationFetchedHandler New value for configurationFetchedHandler
         * @return Builder instance (use chaining)
         */
        public Builder withConfigurationFetchedHandler(ConfigurationFetchedHandler configurationFetchedHandler) {
            // configurationFetchedHandler and logger are fields inherited from
            // OptionsBase.Builder.
            this.configurationFetchedHandler = configurationFetchedHandler;
            return this;
        }

        /**
         * Sets a proxy callback
         *
         * @param proxyCreator proxy instances
         * @return Builder instance (use chaining)
         */
        public Builder withProxy(ProxyCreator proxyCreator) {
            this.proxyCreator = proxyCreator;
            return this;
        }

        /**
         * Sets customized logger for verbose logging
         *
         * @param logger Custom Logger instance
         * @return Builder instance (use chaining)
         */
        public Builder withLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Sets the freeze option
         *
         * @param freeze New value for freeze
         * @return Builder instance (use chaining)
         */
        public Builder withFreeze(Freeze freeze) {
            this.freeze = freeze;
            return this;
        }

        /**
         * Sets a notification handler for experiment impressions
         *
         * @param impressionHandler New value for impressionHandler
         * @return Builder instance (use chaining)
         */
        public Builder withImpressionHandler(ImpressionHandler impressionHandler) {
            this.impressionHandler = impressionHandler;
            return this;
        }

        /**
         * Sets a customized platform
         * @param platform Platform to override
         * @return Builder instance (use chaining)
         */
        public Builder withPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        /**
         * Overrides the app_release device property. For example, "2.1" is reported instead of the
         * package versionName.
         */
        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }
        /**
         * Returning a new built RoxOptions object
         *
         * @return A new RoxOptions instance with properties set according to builder
         */
        public RoxOptions build() {
            // The logger is installed here, when build() runs the constructor, not later during
            // setup.
            return new RoxOptions(verboseLevel,
                    configurationFetchedHandler,
                    logger,
                    freeze,
                    impressionHandler,
                    platform,
                    proxyCreator,
                    version);
        }
    }
}
