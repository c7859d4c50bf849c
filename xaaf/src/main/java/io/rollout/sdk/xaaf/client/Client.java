/*
 * Wires the flag, remote-configuration, property and experiment parts around one shared expression
 * parser, and keeps them updated from fetched configuration. setup starts a background fetch;
 * fetchConfiguration throttles, picks a URL and hands it to the fetcher. Its callbacks either fall
 * back from the cache URL to the API URL, report an error, or apply the new configuration to
 * target groups, experiments and remote variables in turn. After each successful fetch, an
 * internal flag decides whether the push listener is opened or closed, and the listener's change
 * events trigger further fetches.
 */
package io.rollout.sdk.xaaf.client;

import io.rollout.sdk.xaaf.analytics.Analytics;
import com.google.common.base.Optional;
import io.rollout.sdk.xaaf.configuration.BUID;
import io.rollout.sdk.xaaf.configuration.Configuration;
import io.rollout.sdk.xaaf.configuration.ConfigurationFetcher;
import io.rollout.sdk.xaaf.configuration.StateSender;
import io.rollout.sdk.xaaf.events.Pubsub;
import io.rollout.sdk.xaaf.experiments.TargetGroupLinkArchiver;
import io.rollout.sdk.xaaf.experiments.TargetGroupsRepository;
import io.rollout.sdk.xaaf.experiments.roxx.ExperimentsExtensions;
import io.rollout.sdk.xaaf.flags.BaseVariant;
import io.rollout.sdk.xaaf.flags.FeatureFlagsRepository;
import io.rollout.sdk.xaaf.flags.FeatureFlagsSetter;
import io.rollout.sdk.xaaf.flags.FlagOverrides;
import io.rollout.sdk.xaaf.flags.InternalFlags;
import io.rollout.sdk.xaaf.io.GhostObjectsArchive;
import io.rollout.sdk.xaaf.io.ObjectsArchive;
import io.rollout.sdk.xaaf.logging.Logging;
import io.rollout.sdk.xaaf.networking.HttpClientFactory;
import io.rollout.sdk.xaaf.networking.NotificationListener;
import io.rollout.sdk.xaaf.networking.URLBuilder;
import io.rollout.sdk.xaaf.networking.URLInfo;
import okhttp3.Response;
import io.rollout.sdk.xaaf.properties.CustomPropertiesRepository;
import io.rollout.sdk.xaaf.properties.roxx.PropertiesExtensions;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationSetter;
import io.rollout.sdk.xaaf.reporting.DeviceProperties;
import io.rollout.sdk.xaaf.roxx.Parser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class Client {

    private final TargetGroupLinkArchiver targetGroupLinkArchiver;

    public TargetGroupLinkArchiver getTargetGroupLinkArchiver() {
        return targetGroupLinkArchiver;
    }

    /**
     * Runs the first fetch off the caller's thread. Exceptions are logged and swallowed, so the
     * Future from setup completes with null instead of an ExecutionException for them.
     */
    private class FetchTask implements Callable<Void> {
        @Override
        public Void call() {
            try {
                // false marks this as a setup fetch, which is throttled whenever a throttle time
                // is set, regardless of the push throttle flag.
                fetchConfiguration(false);
            } catch (Exception e) {
                Logging.getLogger().error("Error on sdk setup. ", e);
            }

            return null;
        }
    }

    DeviceProperties deviceProperties;
    Settings settings;
    private ConfigurationFetcher configurationFetcher;
    StateSender stateSender;
    ConfigurationFetchedHandler configurationFetchedHandler;

    protected FeatureFlagsRepository featureFlagsRepository;

    private CustomPropertiesRepository customPropertiesRepository;

    private RemoteConfigurationRepository remoteConfigurationRepository;

    private URL roxyURL;

    private TargetGroupsRepository targetGroupsRepository;

    private Parser parser;

    private PropertiesExtensions propertiesExtensions;

    private ExperimentsExtensions experimentsExtensions;

    private URLBuilder urlBuilder;

    private BUID buid;

    /**
     * Absent until the first successful fetch; each later fetched configuration replaces it, and
     * configuration() reads it.
     */
    private Optional<Configuration> optionalConfiguration = Optional.absent();

    protected FeatureFlagsSetter featureFlagsSetter;

    private RemoteConfigurationSetter remoteConfigurationSetter;

    private Analytics analytics;

    /**
     * Supplies internal switches such as throttle time and push updates; it receives the feature
     * flag setter only after that setter is built.
     */
    InternalFlags internalFlags;

    /**
     * Push connection for change events; it is created, replaced and closed only under lock inside
     * the fetch callback.
     */
    NotificationListener notificationListener;

    /**
     * Milliseconds of the last fetch let through the throttle, guarded by this object's monitor.
     * Starting at 0 means that with a 60 s throttle the first fetch is compared against 60000 ms
     * after the epoch and passes.
     */
    private long lastFetchTime;

    /**
     * Monitor for notificationListener only; the throttle uses the Client's own monitor, so the
     * two never block each other.
     */
    Object lock = new Object();

    public Client(DeviceProperties deviceProperties,
                  BUID buid,
                  Settings roxSettings,
                  ConfigurationFetcher configurationFetcher,
                  FeatureFlagsRepository featureFlagsRepository,
                  CustomPropertiesRepository customPropertiesRepository,
                  RemoteConfigurationRepository remoteVariablesRepository,
                  ConfigurationFetchedHandler configurationFetchedHandler,
                  TargetGroupLinkArchiver targetGroupLinkArchiver,
                  Pubsub<BaseVariant> variantPubsub,
                  Pubsub<RemoteConfigurationBase> remoteVariantPubsub,
                  ImpressionNotifier impressionNotifier,
                  URL roxyURL,
                  Analytics analytics,
                  StateSender stateSender,
                  URLBuilder urlBuilder) {
        this.buid = buid;
        this.deviceProperties = deviceProperties;
        this.settings = roxSettings;
        this.configurationFetcher = configurationFetcher;
        this.stateSender = stateSender;
        this.customPropertiesRepository = customPropertiesRepository;
        this.configurationFetchedHandler = configurationFetchedHandler;
        this.roxyURL = roxyURL;

        this.urlBuilder = urlBuilder;

        targetGroupsRepository = new TargetGroupsRepository();

        this.featureFlagsRepository = featureFlagsRepository;

        this.remoteConfigurationRepository = remoteVariablesRepository;

        parser = new Parser();

        this.targetGroupLinkArchiver = targetGroupLinkArchiver;

        this.analytics = analytics;

        // With a null cache path, flag overrides are kept in a GhostObjectsArchive instead of an
        // ObjectsArchive under that path.
        String writableCachePath = settings.getWritableCachePath();

        internalFlags = new InternalFlags(roxSettings);
        // The merged impression notifier gets analytics, internal flags and custom properties, and
        // learns whether a Roxy URL was given through roxyURL != null.
        featureFlagsSetter = new FeatureFlagsSetter(this.featureFlagsRepository,
                                                    new FlagOverrides(writableCachePath != null ? new ObjectsArchive("io.rollout.sdk.xaaf.overrides", writableCachePath) : new GhostObjectsArchive(), featureFlagsRepository),
                                                    parser,
                                                    variantPubsub,
                                                    new MergedImpressionNotifier(impressionNotifier, deviceProperties, analytics,
                                                                                 internalFlags, roxyURL != null, customPropertiesRepository));

            // Closes the dependency loop: InternalFlags is created first from settings, while the
            // setter it needs already takes InternalFlags through the impression notifier.
            internalFlags.setFeatureFlagsSetter(featureFlagsSetter);
        propertiesExtensions = new PropertiesExtensions(parser, customPropertiesRepository);
        // extend() is called once on each extension, and each was given the parser that the flag
        // setter also uses.
        propertiesExtensions.extend();

        experimentsExtensions = new ExperimentsExtensions(parser, targetGroupsRepository,
                                                          targetGroupLinkArchiver, featureFlagsRepository, featureFlagsSetter);
        experimentsExtensions.extend();

        // Applies an empty experiment list before any configuration exists; onFetched later
        // replaces it with the fetched experiments.
        featureFlagsSetter.setForExperiments(new ArrayList<>());
        lastFetchTime = 0;
        // The remote configuration setter shares the same parser and is the target of unfreeze and
        // setForRemoteVariables.
        remoteConfigurationSetter = new RemoteConfigurationSetter(this.remoteConfigurationRepository,
                                                                  parser,
                                                                  remoteVariantPubsub);
    }

    /**
     * Optionally unfreeze, then perform a configuration fetch in a thread
     *
     * @param unfreezeAutomatically unfreeze all flags and remote configurations before fetching
     */
    public Future<Void> setup(boolean unfreezeAutomatically) {
        // Passes a null namespace, the same as unfreeze(), and finishes synchronously before the
        // fetch thread starts.
        if (unfreezeAutomatically) {
            this.unfreeze(null, Freeze.UntilLaunch);
        }

        FutureTask<Void> futureTask = new FutureTask<>(new FetchTask());
        // Each call starts a new thread, so calling setup twice starts two fetches; when a
        // throttle time is set, the second is usually cut by the throttle.
        Thread thread = new Thread(futureTask, "RO-Client-Setup");
        thread.start();

        return futureTask;
    }

    final void fetchConfiguration(boolean notFromInit) {
        long throttle = internalFlags.getNumber(InternalFlags.InternalFlagNames.THROTTLE_IN_SECONDS);

        // Setup fetches (notFromInit false) are throttled whenever the throttle time is positive;
        // push-triggered fetches are throttled only if THROTTLE_IN_PUSH is also enabled.
        if (throttle > 0 && (!notFromInit || internalFlags.isEnabled(InternalFlags.InternalFlagNames.THROTTLE_IN_PUSH))) {
            long now = System.currentTimeMillis();
            // Checked and recorded under one monitor, so two fetches cannot pass one window.
            synchronized (this) {
                // Example: with throttle 30 and the last fetch at T, nextTime is T+30000 ms. A
                // call at T+12000 is skipped and leaves lastFetchTime alone, while a call at
                // T+31000 passes and becomes the new T.
                long nextTime = lastFetchTime + throttle * 1000;

                if (now < nextTime) {
                    Logging.getLogger().debug("Skipping fetch - kill switch");
                    return;
                }
                lastFetchTime = now;
            }
        }

        // The same parameter map is reused for any fallback from the cache URL to the API URL.
        Map<String, Object> parameters = this.urlBuilder.prepareConfigurationParameters();

        URLInfo urlInfo = null;
         // Self-managed environments always use the API URL, even when a Roxy URL is set;
         // otherwise a Roxy URL takes precedence over the caching URL.
         if (settings.getRolloutEnvironment().getIsSelfManaged()){
           urlInfo = this.urlBuilder.buildForAPI(parameters);
         }
        else if (roxyURL != null) {
            urlInfo = this.urlBuilder.buildForRoxy(this.roxyURL, parameters);
        } else {
            urlInfo = this.urlBuilder.buildForCaching(parameters);
        }

        fetchConfiguration(urlInfo, parameters);
    }

    /**
     * Hands one URL to the fetcher; the callbacks below can call this method again with the API
     * URL when the cache URL yields no configuration.
     */
    final void fetchConfiguration(final URLInfo urlInfo, final Map<String, Object> parameters) {

        configurationFetcher.fetch(urlInfo, new ConfigurationFetcher.Handler() {
            @Override
            public void onSuccessWithFailureResult(Response response) {
                // A Roxy miss is only logged: there is no fallback and no error reaches the
                // handler, so the handler hears nothing for this fetch.
                if (urlInfo.isRoxyMode()) {
                    Logging.getLogger().debug("Configuration does not exist in Roxy URL. response: " + response.toString());
                    return;
                }

                // Any non-configuration result from the cache URL falls back to the API URL,
                // whatever its status; an error is reported only if the API attempt also fails.
                if (urlInfo.isFromCache()) {
                    Logging.getLogger().debug("Configuration does not exist in S3. response: " + response.toString());
                    URLInfo apiUrlInfo = urlBuilder.buildForAPI(parameters);
                    fetchConfiguration(apiUrlInfo, parameters);
                    return;
                } else {
                    Logging.getLogger().debug("Failed to get configuration from Server. response: " + response.toString());
                }

                notifyFetchError(FetcherError.NetworkError);
            }

            @Override
            public void onFetched(Configuration configuration, boolean hasChanges, FetcherStatus fetcherStatus) {
                // Optional.of throws NullPointerException on null, so a null configuration stops
                // here before anything is applied.
                optionalConfiguration = Optional.of(configuration);

                if (optionalConfiguration.isPresent()) {
                    targetGroupsRepository.setTargetGroups(optionalConfiguration.get().getTargetGroups());
                }

                if (optionalConfiguration.isPresent()) {
                    featureFlagsSetter.setForExperiments(optionalConfiguration.get().getExperiments());
                }
                 if (optionalConfiguration.isPresent()) {
                     remoteConfigurationSetter.setForRemoteVariables(optionalConfiguration.get().getRemoteVariables());
                 }

                try {
                    // Push updates are never set up in self-managed environments. An exception
                    // while handling the listener is logged as a warning and does not stop the
                    // handler call below.
                    if(!settings.getRolloutEnvironment().getIsSelfManaged()) {
                        synchronized (lock) {
                            if (internalFlags.isEnabled(InternalFlags.InternalFlagNames.PUSH_UPDATES)) {
                                // An open listener is reused; one whose connection is closed is
                                // replaced by a fresh one on the next successful fetch.
                                if (notificationListener == null || notificationListener.isConnectionClosed()) {
                                    notificationListener = null;
                                    Logging.getLogger().debug("Push Updates are set on");
                                    notificationListener = new NotificationListener(new HttpClientFactory().pushClient(),
                                                                                    settings.getRolloutEnvironment(),
                                                                                    settings);
                                    notificationListener.on("changed", new NotificationListener.Listener() {
                                        @Override
                                        public void onEvent() {
                                            Logging.getLogger().debug("Push Updates event - will fetch configuration");
                                            // true marks a push-triggered fetch, which skips the
                                            // throttle unless THROTTLE_IN_PUSH is enabled.
                                            fetchConfiguration(true);
                                        }
                                    });
                                }
                            } else {
                                // Once the flag is off, the next successful fetch closes and drops
                                // the listener, so re-enabling the flag later builds a new one.
                                if (notificationListener != null) {
                                    Logging.getLogger().debug("Push Updates are set off");

                                    notificationListener.close();
                                    notificationListener = null;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logging.getLogger().warn("Error initializing push notificationListener", e);
                }

                if (configurationFetchedHandler != null) {
                    // A success result carries the fetcher status, the configuration's signed date
                    // and the change flag, with no error.
                    FetcherResults results = new FetcherResults(fetcherStatus, configuration.getSignedDate(), hasChanges, null);
                    configurationFetchedHandler.onConfigurationFetched(results);
                }
            }

            @Override
            public void onError(Throwable error, FetcherError fetcherError) {
                // A thrown error is never retried against another URL, even when it came from the
                // cache URL.
                Logging.getLogger().error("Failed to get configuration from: " + urlInfo.getUrl().toString(), error);
                notifyFetchError(fetcherError);
            }

            @Override
            public void onFailure(Response response, FetcherError fetcherError) {
                if (urlInfo.isRoxyMode()) {
                    Logging.getLogger().debug("Configuration does not exist in Roxy URL. response: " + response.toString());
                    return;
                }

                // Unlike onSuccessWithFailureResult, a cache failure falls back to the API only
                // for 403 or 404; other codes, such as 500, are reported to the handler at once.
                if (urlInfo.isFromCache() && (response.code() == HttpURLConnection.HTTP_FORBIDDEN || response.code() == HttpURLConnection.HTTP_NOT_FOUND)) {
                    Logging.getLogger().debug("Configuration does not exist in S3. response: " + response.toString());
                    URLInfo apiUrlInfo = urlBuilder.buildForAPI(parameters);
                    fetchConfiguration(apiUrlInfo, parameters);
                } else {
                    Logging.getLogger().debug("Failed to get configuration from Server. response: " + response.toString());
                    notifyFetchError(fetcherError);
                }
            }
        });
    }

    /**
     * Reports a failed fetch with status ErrorFetchedFailed, no signed date and hasChanges false;
     * without a handler nothing happens.
     */
    final void notifyFetchError(FetcherError fetcherError) {
        if (configurationFetchedHandler != null) {
            FetcherResults results = new FetcherResults(FetcherStatus.ErrorFetchedFailed, null, false, fetcherError);
            configurationFetchedHandler.onConfigurationFetched(results);
        }
    }


    /**
     * The namespace is passed straight through; unfreeze() relies on whatever the repository
     * returns for null.
     */
    public Collection<BaseVariant> getFlags(String namespace) {
        return featureFlagsRepository.getFlagsForNamespace(namespace);
    }

    public Collection<RemoteConfigurationBase> getRemoteConfigurations(String namespace) {
        return remoteConfigurationRepository.getRemoteVariablesForNamespace(namespace);
    }

    /**
     * Unfreeze all variants and remote configurations
     */
    public void unfreeze() {
        unfreeze(null);
    }

    /**
     * Unfreeze all variants and remote configurations in the given namespace
     *
     * @param namespace name space
     */
    public void unfreeze(String namespace) {
        unfreeze(namespace, Freeze.UntilLaunch);
    }

    /**
     * Unfreeze all variants and remote configurations in the given namespace
     *
     * @param namespace name space
     * @param freeze    freeze kind to unfreeze
     */
    public void unfreeze(String namespace, Freeze freeze) {
        // Flags and remote configurations are unfrozen with the same namespace and freeze kind,
        // flags first.
        featureFlagsSetter.unfreezeFlags(getFlags(namespace), freeze);
        remoteConfigurationSetter.unfreeze(getRemoteConfigurations(namespace), freeze);
    }

    /**
     * Absent before the first successful fetch; a failed fetch leaves the previous value in place.
     */
    public Optional<Configuration> configuration() {
        return optionalConfiguration;
    }

    /**
     * Overrides live in the feature flag setter, which the constructor built with the archive
     * chosen from the cache path.
     */
    public FlagOverrides getOverrides() {
        return featureFlagsSetter.getOverrides();
    }
}
