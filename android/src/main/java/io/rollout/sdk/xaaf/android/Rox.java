/*
 * Android entry point of the SDK, kept as one static instance built by the first setup call. The
 * constructor reads settings and stops early when no API key is found. Otherwise it registers
 * device properties as "rox."-prefixed custom properties, sets up Core with an embedded cache
 * configuration when BuildConfig has one, and takes Core's client. It applies any freeze given in
 * the options and hooks app lifecycle callbacks so each return to the foreground lifts foreground
 * freezes and runs client setup again. The static helpers mostly hand calls on to Core or to the
 * stored client.
 */
package io.rollout.sdk.xaaf.android;

import android.app.Application;
import android.content.Context;

import io.rollout.sdk.xaaf.android.client.AndroidEntities;
import io.rollout.sdk.xaaf.android.client.ApplicationLifecycleHandler;
import io.rollout.sdk.xaaf.android.client.RoxDynamicAPI;
import io.rollout.sdk.xaaf.android.client.RoxOptions;
import io.rollout.sdk.xaaf.android.client.TargetGroupPair;
import io.rollout.sdk.xaaf.android.reporting.AndroidDeviceProperties;
import io.rollout.sdk.xaaf.client.Client;
import io.rollout.sdk.xaaf.client.Core;
import io.rollout.sdk.xaaf.client.Freeze;
import io.rollout.sdk.xaaf.configuration.CacheConfiguration;
import io.rollout.sdk.xaaf.configuration.EmbeddedCacheConfiguration;
import io.rollout.sdk.xaaf.configuration.RoxContainer;
import io.rollout.sdk.xaaf.experiments.TargetGroupLinkArchiver;
import io.rollout.sdk.xaaf.flags.BaseVariant;
import io.rollout.sdk.xaaf.flags.FlagFreezeDispatcher;
import io.rollout.sdk.xaaf.flags.FlagOverrides;
import io.rollout.sdk.xaaf.io.ObjectsArchive;
import io.rollout.sdk.xaaf.properties.CustomProperty;
import io.rollout.sdk.xaaf.properties.CustomPropertyGenerator;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationFreezeDispatcher;
import io.rollout.sdk.xaaf.reporting.DeviceProperties;

import java.util.Collection;
import java.util.Map;

public class Rox {

    private TargetGroupPair targetGroupPair;
    private ApplicationLifecycleHandler lifecycleHandler;
    /**
     * Set by the first setup call and never cleared here, so later setup calls have no effect.
     */
    private static Rox instance;
    private TargetGroupLinkArchiver targetGroupLinkArchiver;
    private RoxOptions options;
    private AndroidDeviceProperties deviceProperties;
    private AndroidSettings settings;
    private Client client;
    private FlagFreezeDispatcher flagFreezeDispatcher;
    private RemoteConfigurationFreezeDispatcher remoteConfigurationFreezeDispatcher;

    /**
     * Passes a null key, so AndroidSettings takes the key from manifest meta-data.
     */
    public static void setup(Application application, RoxOptions options) {
        setup(application, null, options);
    }

    /**
     * Without options the verbose level is silent, so only errors reach the log.
     */
    public static void setup(Application application) {
        setup(application, new RoxOptions.Builder().withVerboseLevel(RoxOptions.VerboseLevel.VERBOSE_LEVEL_SILENT).build());
    }

    public static void setup(Application application, String apiKey, RoxOptions options) {
        // The first call wins. The instance is kept even when the constructor returns early for a
        // missing key, so a later call cannot retry with a key.
        if (instance != null) {
            return;
        }
        instance = new Rox(application, apiKey, options);
    }

    private Rox(Application application, String apiKey, RoxOptions options) {
        this.options = options;

        this.settings = new AndroidSettings(application, apiKey);

        // With no key, client and deviceProperties stay null. getFlags and getOverrides then
        // return null, and reset skips re-registering device properties.
        if (this.settings.getRoxKey() == null) {
            return;
        }

        this.deviceProperties = new AndroidDeviceProperties(this.settings.getRoxKey(), application, options);
        // Must come after deviceProperties is built, because it reads the property map from it.
        registerCustomProperties();

        // Target group links are archived in the same writable cache directory used for the
        // embedded configuration.
        targetGroupLinkArchiver = new TargetGroupLinkArchiver(new ObjectsArchive(
                "io.rollout.sdk.xaaf.targetGroupLinks",
                settings.getWritableCachePath()));

        targetGroupPair = new TargetGroupPair(this.targetGroupLinkArchiver, application);

        // The last argument is null when BuildConfig has no embedded configuration.
        Core.setup(this.settings,
                options,
                this.deviceProperties,
                targetGroupLinkArchiver,
                createEmbeddedCacheConfiguration(application.getApplicationContext()));

        client = Core.getInstance().getClient();

        // Both dispatchers are created even without a freeze option, since they get
        // options.getFreeze(), which may be null.
        flagFreezeDispatcher = new FlagFreezeDispatcher(Core.getVariantsPubsub(), options.getFreeze());
        remoteConfigurationFreezeDispatcher = new RemoteConfigurationFreezeDispatcher(Core.getRemoteConfigurationPubsub(), options.getFreeze());
        // A null namespace asks for every flag and remote configuration, so the configured freeze
        // applies to all of them right after setup.
        if (options.getFreeze() != null) {
            flagFreezeDispatcher.dispatch(client.getFlags(null));
            remoteConfigurationFreezeDispatcher.dispatch(client.getRemoteConfigurations(null));
        }

        lifecycleHandler = new ApplicationLifecycleHandler(new ApplicationLifecycleHandler.Events() {
            @Override
            public void onForegroundEvent() {

                // client is assigned earlier in this constructor, but the check keeps the callback
                // from failing if it fires with no client.
                if (client != null) {
                    // Lifts freezes of kind UntilForeground in every namespace before setup(false)
                    // runs again.
                    client.unfreeze(null, Freeze.UntilForeground);
                    client.setup(false);
                }
                if (targetGroupPair.isPairingTargetGroup()) {
                    // The empty callback means nothing waits for pairing to finish.
                    targetGroupPair.pairTargetGroup(() -> { });
                }
            }

            @Override
            public void onBackgroundEvent() {
            }
        });


        // The same handler is registered for activity and component callbacks. It reports
        // foreground and background changes through the Events above.
        application.registerActivityLifecycleCallbacks(lifecycleHandler);
        application.registerComponentCallbacks(lifecycleHandler);
    }

    /**
     * Returns null when BuildConfig has no usable embedded configuration. Otherwise it wraps the
     * decoded bytes with an archive at CacheConfiguration.filePath in the writable cache
     * directory.
     */
    private EmbeddedCacheConfiguration createEmbeddedCacheConfiguration(Context context) {
        byte[] configuration = new ApplicationBuildConfig(context).getEmbeddedConfiguration();

        if (configuration != null) {
            ObjectsArchive configurationArchive = new ObjectsArchive(
                    CacheConfiguration.filePath,
                    settings.getWritableCachePath());
            return new EmbeddedCacheConfiguration(configuration, configurationArchive);
        } else {
            return null;
        }
    }

    /**
     * Copies eight device properties into the custom properties repository, each name prefixed
     * with "rox.". OS version and app release are semver, screen height and width are integers,
     * and the rest are strings. The distinct id is added twice, under its own name and under
     * "internal." plus that name. Because each add is if-not-exists, calling this again keeps any
     * value already stored under that name.
     */
    private void registerCustomProperties() {
        Map<String, String> properties = deviceProperties.getAllProperties();
        Core.getCustomPropertiesRepository().addCustomPropertyIfNotExists(new CustomProperty(withRoxPrefix(AndroidDeviceProperties.AndroidProperty.OS_VER.toString()), CustomProperty.Type.SEMVER, properties.get(AndroidDeviceProperties.AndroidProperty.OS_VER.toString())));
        Core.getCustomPropertiesRepository().addCustomPropertyIfNotExists(new CustomProperty(withRoxPrefix(DeviceProperties.PropertyType.APP_RELEASE.toString()), CustomProperty.Type.SEMVER, properties.get(DeviceProperties.PropertyType.APP_RELEASE.toString())));
        Core.getCustomPropertiesRepository().addCustomPropertyIfNotExists(new CustomProperty(withRoxPrefix(DeviceProperties.PropertyType.DISTINCT_ID.toString()), CustomProperty.Type.STRING, properties.get(DeviceProperties.PropertyType.DISTINCT_ID.toString())));
        Core.getCustomPropertiesRepository().addCustomPropertyIfNotExists(new CustomProperty(withRoxPrefix("internal." + DeviceProperties.PropertyType.DISTINCT_ID.toString()), CustomProperty.Type.STRING, properties.get(DeviceProperties.PropertyType.DISTINCT_ID.toString())));
        Core.getCustomPropertiesRepository().addCustomPropertyIfNotExists(new CustomProperty(withRoxPrefix(DeviceProperties.PropertyType.PLATFORM.toString()), CustomProperty.Type.STRING, properties.get(DeviceProperties.PropertyType.PLATFORM.toString())));
        Core.getCustomPropertiesRepository().addCustomPropertyIfNotExists(new CustomProperty(withRoxPrefix(DeviceProperties.PropertyType.LANG.toString()), CustomProperty.Type.STRING, properties.get(DeviceProperties.PropertyType.LANG.toString())));
        Core.getCustomPropertiesRepository().addCustomPropertyIfNotExists(new CustomProperty(withRoxPrefix(AndroidDeviceProperties.AndroidProperty.SCREEN_HEIGHT.toString()), CustomProperty.Type.INT, properties.get(AndroidDeviceProperties.AndroidProperty.SCREEN_HEIGHT.toString())));
        Core.getCustomPropertiesRepository().addCustomPropertyIfNotExists(new CustomProperty(withRoxPrefix(AndroidDeviceProperties.AndroidProperty.SCREEN_WIDTH.toString()), CustomProperty.Type.INT, properties.get(AndroidDeviceProperties.AndroidProperty.SCREEN_WIDTH.toString())));
    }

    /**
     * Core.reset clears the repository, so the core and device properties must be added again
     * afterwards. The device properties are re-added only if setup ran with a key.
     */
    public static void reset() {
        Core.reset();
        Core.addCoreCustomProperties();
        // deviceProperties is null when setup found no key, so there is nothing to register again.
        if (instance != null && instance.deviceProperties != null) {
            instance.registerCustomProperties();
        }
    }

    public static void register(String namespace, RoxContainer container) {
        Core.register(namespace, container);
    }

    /**
     * For example, a name "x" becomes "rox.x".
     */
    private static String withRoxPrefix(String name) {
        return "rox." + name;
    }

    public static void setCustomStringProperty(String propertyName, String propertyValue) {
        Core.setCustomStringProperty(propertyName, propertyValue);
    }

    public static void setCustomComputedStringProperty(String propertyName, CustomPropertyGenerator<String> generator) {
        Core.setCustomComputedStringProperty(propertyName, generator);
    }

    public static void setCustomSemverProperty(String propertyName, String value) {
        Core.setCustomSemverProperty(propertyName, value);
    }

    public static void setCustomComputedSemverProperty(String propertyName, CustomPropertyGenerator<String> generator) {
        Core.setCustomComputedSemverProperty(propertyName, generator);
    }

    public static void setCustomBooleanProperty(String propertyName, boolean propertyValue) {
        Core.setCustomBooleanProperty(propertyName, propertyValue);
    }

    public static void setCustomComputedBooleanProperty(String propertyName, CustomPropertyGenerator<Boolean> generator) {
        Core.setCustomComputedBooleanProperty(propertyName, generator);
    }

    public static void setCustomIntegerProperty(String propertyName, int propertyValue) {
        Core.setCustomIntegerProperty(propertyName, propertyValue);
    }

    public static void setCustomComputedIntegerProperty(String propertyName, CustomPropertyGenerator<Integer> generator) {
        Core.setCustomComputedIntegerProperty(propertyName, generator);
    }

    public static void setCustomDoubleProperty(String propertyName, double propertyValue) {
        Core.setCustomDoubleProperty(propertyName, propertyValue);
    }

    public static void setCustomComputedDoubleProperty(String propertyName, CustomPropertyGenerator<Double> generator) {
        Core.setCustomComputedDoubleProperty(propertyName, generator);
    }

    /**
     * Builds a new AndroidEntities on every call and wraps Core's dynamic API around it.
     */
    public static RoxDynamicAPI dynamicAPI() {
        AndroidEntities entities = new AndroidEntities();
        return new RoxDynamicAPI(Core.dynamicAPI(entities));
    }

    /**
     * Lifts freezes across namespaces through the client kept from setup.
     */
    public static void unfreeze() {
        instance.client.unfreeze();
    }

    /**
     * Same as unfreeze(), limited to the given namespace.
     */
    public static void unfreeze(String namespace) {
        instance.client.unfreeze(namespace);
    }

    public static void fetch() {
        Core.fetch();
    }

    /**
     * Returns null before setup or when setup found no key. The null namespace means flags from
     * every namespace.
     */
    public static Collection<BaseVariant> getFlags() {
        if (instance != null && instance.client != null) {
            return instance.client.getFlags(null);
        }
        return null;
    }

    /**
     * Returns null under the same conditions as getFlags.
     */
    public static FlagOverrides getOverrides() {
        if (instance != null && instance.client != null) {
            return instance.client.getOverrides();
        }
        return null;
    }
}
