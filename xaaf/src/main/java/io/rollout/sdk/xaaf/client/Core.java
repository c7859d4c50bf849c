/*
 * Wires the SDK together behind static state. The pubsubs, the flag, remote variable and custom
 * property repositories, and the Register built on them are created when the class loads, so
 * containers and properties can be added at any time. setup builds the cache, fetcher, state
 * sender, analytics and client around those shared objects, stores and starts the client, queues
 * one state send and may schedule periodic fetches, all on one background thread. fetch and
 * getClient reach whichever client the latest setup stored.
 */
package io.rollout.sdk.xaaf.client;

import io.rollout.sdk.xaaf.analytics.Analytics;
import io.rollout.sdk.xaaf.concurrent.NamedThreadFactory;
import io.rollout.sdk.xaaf.configuration.BUID;
import io.rollout.sdk.xaaf.configuration.CacheConfiguration;
import io.rollout.sdk.xaaf.configuration.CachedConfigurationLoader;
import io.rollout.sdk.xaaf.configuration.ConfigurationComparator;
import io.rollout.sdk.xaaf.configuration.ConfigurationFactory;
import io.rollout.sdk.xaaf.configuration.ConfigurationFetcher;
import io.rollout.sdk.xaaf.configuration.DisabledCacheConfiguration;
import io.rollout.sdk.xaaf.configuration.Register;
import io.rollout.sdk.xaaf.configuration.RoxContainer;
import io.rollout.sdk.xaaf.configuration.StateSender;
import io.rollout.sdk.xaaf.events.Pubsub;
import io.rollout.sdk.xaaf.experiments.TargetGroupLinkArchiver;
import io.rollout.sdk.xaaf.flags.BaseVariant;
import io.rollout.sdk.xaaf.flags.FeatureFlagsRepository;
import io.rollout.sdk.xaaf.io.ObjectsArchive;
import io.rollout.sdk.xaaf.networking.URLBuilder;
import io.rollout.sdk.xaaf.properties.CustomPropertiesRepository;
import io.rollout.sdk.xaaf.properties.CustomProperty;
import io.rollout.sdk.xaaf.properties.CustomPropertyGenerator;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.sdk.xaaf.reporting.DeviceProperties;
import io.rollout.sdk.xaaf.reporting.ErrorReporter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The SDK's composition root. The repositories exist from the start, so apps can register
 * containers and set properties before setup, which builds the client and starts fetching.
 */
public class Core {
    private static final Core instance = new Core();
    private static final Pubsub<BaseVariant> variantsPubsub = new Pubsub<>();
    private static final Pubsub<RemoteConfigurationBase> remoteConfigurationPubsub = new Pubsub<>();
    /**
     * The same pubsub instances go to the repositories here and to StateSender and Client in
     * setup, so they all share one channel per kind.
     */
    private static final FeatureFlagsRepository featureFlagsRepository = new FeatureFlagsRepository(variantsPubsub);
    private static final RemoteConfigurationRepository remoteConfigurationRepository =
            new RemoteConfigurationRepository(remoteConfigurationPubsub);
    private static final CustomPropertiesRepository customPropertiesRepository = new CustomPropertiesRepository();
    /**
     * Register is given both repositories; register and reset both go through it.
     */
    private static final Register register = new Register(featureFlagsRepository, remoteConfigurationRepository);
    /**
     * Created on the first setup and kept after that. Being single-threaded, it runs the state
     * send, the periodic fetches and any work Analytics and StateSender queue one at a time.
     */
    private static ScheduledExecutorService executor;
    /**
     * Null until the first setup, then replaced by each later setup.
     */
    private static Client client;

    /**
     * Can run more than once: the executor survives from the first call, while the cache, fetcher,
     * state sender, analytics and client are rebuilt each time. synchronized stops two setups from
     * interleaving.
     */
    public static synchronized void setup(Settings settings, OptionsBase options, DeviceProperties deviceProperties,
                                          TargetGroupLinkArchiver targetGroupLinkArchiver,
                                          CachedConfigurationLoader embeddedConfiguration) {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Rox"));
        }
        // Goes through addCustomPropertyIfNotExists, so repeated setups leave a single rox.now.
        addCoreCustomProperties();
        BUID buid = new BUID(deviceProperties, settings);
        URLBuilder urlBuilder = new URLBuilder(settings, deviceProperties, buid, featureFlagsRepository,
                remoteConfigurationRepository, customPropertiesRepository);
        OkHttpClient httpClient = new OkHttpClient();
        CachedConfigurationLoader cache;
        // Caching is off when the settings disable it or give no writable folder, and in that case
        // embeddedConfiguration is ignored entirely.
        if (settings.isCachingDisabled() || settings.getWritableCachePath() == null) {
            cache = new DisabledCacheConfiguration();
        } else {
            cache = new CacheConfiguration(new ObjectsArchive(CacheConfiguration.filePath, settings.getWritableCachePath()));
            if (embeddedConfiguration != null) {
                // With both an embedded configuration and a cache present, the comparator decides
                // which is newer, and that loader becomes the fetcher's cache.
                cache = new ConfigurationComparator(embeddedConfiguration, cache).getNewer();
            }
        }
        ErrorReporter errorReporter = new ErrorReporter();
        ConfigurationFetcher fetcher = new ConfigurationFetcher(deviceProperties, buid, new ConfigurationFactory(),
                cache, httpClient, errorReporter);
        StateSender stateSender = new StateSender(httpClient, urlBuilder, deviceProperties, variantsPubsub,
                remoteConfigurationPubsub, customPropertiesRepository, errorReporter, executor, settings);
        Analytics analytics = new Analytics(httpClient, settings, deviceProperties, executor);
        Client newClient = new Client(deviceProperties, buid, settings, fetcher, featureFlagsRepository,
                customPropertiesRepository, remoteConfigurationRepository, options.getConfigurationFetchedHandler(),
                targetGroupLinkArchiver, variantsPubsub, remoteConfigurationPubsub, options.getImpressionNotifier(),
                options.getRoxyURL(), analytics, stateSender, urlBuilder);
        // Stored before its setup runs, so fetch and getClient already reach the new client while
        // it starts.
        client = newClient;
        newClient.setup(false);
        // Queued on the single thread, so this send runs after tasks queued earlier and before
        // tasks queued later.
        executor.execute(stateSender::send);
        if (settings.shouldPerformPeriodicFetch()) {
            long interval = options.getFetchIntervalInSeconds();
            // The first run waits a full interval, and each later run waits interval seconds after
            // the previous one ends. For example, 60 gives a fetch about 60 s after setup, then 60
            // s after each finish.
            executor.scheduleWithFixedDelay(() -> newClient.fetchConfiguration(false), interval, interval, TimeUnit.SECONDS);
        }
    }

    public static Core getInstance() {
        return instance;
    }

    /**
     * Null before setup.
     */
    public Client getClient() {
        return client;
    }

    public static Pubsub<BaseVariant> getVariantsPubsub() {
        return variantsPubsub;
    }

    public static Pubsub<RemoteConfigurationBase> getRemoteConfigurationPubsub() {
        return remoteConfigurationPubsub;
    }

    public static CustomPropertiesRepository getCustomPropertiesRepository() {
        return customPropertiesRepository;
    }

    /**
     * Forgets every registered container and custom property.
     */
    public static void reset() {
        // clear also drops rox.now, which returns only when addCoreCustomProperties runs again, as
        // setup does.
        register.clearAllContainers();
        customPropertiesRepository.clear();
    }

    /**
     * Adds rox.now, the milliseconds since the epoch at each evaluation.
     */
    public static void addCoreCustomProperties() {
        // The generator runs on each read, so the value is the time at that moment as a double:
        // 1234 ms reads as 1234.0.
        customPropertiesRepository.addCustomPropertyIfNotExists(new CustomProperty<Double>("rox.now",
                CustomProperty.Type.DOUBLE, context -> (double) System.currentTimeMillis()));
    }

    public static void register(String namespace, RoxContainer container) {
        register.handleContainer(namespace, container);
    }

    /**
     * Each setter wraps a fixed value or a generator in a CustomProperty with its type tag; both
     * forms share one tag, such as STRING. They call addCustomProperty, not the IfNotExists form
     * used for rox.now.
     */
    public static void setCustomStringProperty(String name, String value) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(name, CustomProperty.Type.STRING, value));
    }

    public static void setCustomComputedStringProperty(String name, CustomPropertyGenerator<String> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>(name, CustomProperty.Type.STRING, generator));
    }

    public static void setCustomSemverProperty(String name, String value) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(name, CustomProperty.Type.SEMVER, value));
    }

    public static void setCustomComputedSemverProperty(String name, CustomPropertyGenerator<String> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>(name, CustomProperty.Type.SEMVER, generator));
    }

    public static void setCustomBooleanProperty(String name, boolean value) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(name, CustomProperty.Type.BOOL, value));
    }

    public static void setCustomComputedBooleanProperty(String name, CustomPropertyGenerator<Boolean> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Boolean>(name, CustomProperty.Type.BOOL, generator));
    }

    public static void setCustomIntegerProperty(String name, int value) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(name, CustomProperty.Type.INT, value));
    }

    public static void setCustomComputedIntegerProperty(String name, CustomPropertyGenerator<Integer> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Integer>(name, CustomProperty.Type.INT, generator));
    }

    public static void setCustomDoubleProperty(String name, double value) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(name, CustomProperty.Type.DOUBLE, value));
    }

    public static void setCustomComputedDoubleProperty(String name, CustomPropertyGenerator<Double> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Double>(name, CustomProperty.Type.DOUBLE, generator));
    }

    public static DynamicAPI dynamicAPI(EntitiesProvider entitiesProvider) {
        // Each call returns a new DynamicAPI over the same static repositories, so the entities it
        // creates are shared with registered containers and with other instances.
        return new DynamicAPI(featureFlagsRepository, remoteConfigurationRepository, entitiesProvider);
    }

    /**
     * Fetches again off the caller's thread; does nothing before setup.
     */
    public static void fetch() {
        // Read once into a local so the null check and the call act on the same client even if
        // setup replaces it in between.
        Client current = client;
        if (current != null) {
            current.setup(false);
        }
    }
}
