/*
 * Turns device properties, the BUID and the registered flags, remote variables and custom
 * properties into URLInfo requests for fetching configuration and for sending state. Configuration
 * requests take their parameters from prepareConfigurationParameters and go to the API, the
 * cache-miss URL or a roxy URL. State requests take theirs from prepareSendStateParameters, whose
 * state_md5 names the state in both the cache path and the API path. The environment is read from
 * the settings on every build, so a change of environment applies from the next request on.
 */
package io.rollout.sdk.xaaf.networking;

import io.rollout.sdk.xaaf.client.IEnvironment;
import io.rollout.sdk.xaaf.client.Settings;
import io.rollout.sdk.xaaf.configuration.BUID;
import io.rollout.sdk.xaaf.flags.BaseVariant;
import io.rollout.sdk.xaaf.flags.FeatureFlagsRepository;
import io.rollout.sdk.xaaf.properties.CustomPropertiesRepository;
import io.rollout.sdk.xaaf.properties.CustomProperty;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.sdk.xaaf.reporting.DeviceProperties;
import io.rollout.sdk.xaaf.utils.MD5Generator;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the requests of the configuration and state protocol against the settings' environment.
 */
public class URLBuilder {
    /**
     * Parameter key written by prepareSendStateParameters and read into the path by both state
     * builders.
     */
    private static final String STATE_MD5 = "state_md5";

    private final Settings settings;
    private final DeviceProperties deviceProperties;
    private final BUID buid;
    private final FeatureFlagsRepository featureFlagsRepository;
    private final RemoteConfigurationRepository remoteConfigurationRepository;
    private final CustomPropertiesRepository customPropertiesRepository;

    public URLBuilder(Settings settings, DeviceProperties deviceProperties, BUID buid,
                      FeatureFlagsRepository featureFlagsRepository,
                      RemoteConfigurationRepository remoteConfigurationRepository,
                      CustomPropertiesRepository customPropertiesRepository) {
        this.settings = settings;
        this.deviceProperties = deviceProperties;
        this.buid = buid;
        this.featureFlagsRepository = featureFlagsRepository;
        this.remoteConfigurationRepository = remoteConfigurationRepository;
        this.customPropertiesRepository = customPropertiesRepository;
    }

    private IEnvironment environment() {
        return settings.getRolloutEnvironment();
    }

    public Map<String, Object> prepareConfigurationParameters() {
        // The TreeMap orders the parameters by name; BUID parts are added after the device parts,
        // so a BUID value replaces a device value stored under the same key.
        Map<String, Object> parameters = new TreeMap<>(deviceProperties.getQueryStringParts());
        parameters.putAll(buid.getQueryStringParts());
        return parameters;
    }

    public URLInfo buildForCaching(Map<String, Object> parameters) {
        // The passed parameters supply only the path, through their CACHE_MISS_RELATIVE_URL entry,
        // so they must come from prepareConfigurationParameters; the query is the device's
        // cache-URL parts, in a GET marked as coming from cache.
        return new URLInfo(environment().getCacheMissURL(),
                "/" + parameters.get(DeviceProperties.PropertyType.CACHE_MISS_RELATIVE_URL.toString()),
                new HashMap<>(deviceProperties.getQueryStringPartsForCacheURL()), false, true, false);
    }

    public URLInfo buildForAPI(Map<String, Object> parameters) {
        // A GET to the server at /device/get_configuration/{key}/{buid}, with the BUID inserted
        // through its toString and the parameters sent as the query.
        return new URLInfo(environment().getServerURL(),
                "/device/get_configuration/" + deviceProperties.getRolloutKey() + "/" + buid, parameters, false, false, false);
    }

    public URLInfo buildForRoxy(URL roxyURL, Map<String, Object> parameters) {
        // The roxy URL comes from the caller instead of the environment, and the request is marked
        // as roxy mode.
        return new URLInfo(roxyURL, "/device/request_configuration", parameters, false, false, true);
    }

    public URLInfo buildStateForCaching(Map<String, Object> parameters) {
        // A cache GET with no parameters: the state is identified only by the app key and
        // state_md5 in the path, as in /{key}/{md5}.
        return new URLInfo(environment().getStateURL(),
                "/" + deviceProperties.getRolloutKey() + "/" + parameters.get(STATE_MD5), new HashMap<>(), false, true, false);
    }

    public URLInfo buildStateForApi(Map<String, Object> parameters) {
        // The only POST among these builders: the full state parameters, state_md5 included, are
        // sent as a form body to a path that also ends with that MD5.
        return new URLInfo(environment().getServerURL(),
                "/device/update_state_store/" + deviceProperties.getRolloutKey() + "/" + parameters.get(STATE_MD5),
                parameters, true, false, false);
    }

    /**
     * The app's registered flags, remote variables and custom properties, each sorted by name,
     * and state_md5, the MD5 of the other values joined with "|" in this order.
     */
    public Map<String, Object> prepareSendStateParameters() {
        JSONArray flags = new JSONArray();
        // Copying into a TreeMap sorts by flag name, so the same set of flags yields the same JSON
        // and so the same MD5 whatever the map's iteration order.
        for (BaseVariant flag : new TreeMap<>(featureFlagsRepository.getAllFlags()).values()) {
            flags.put(new JSONObject().put("name", flag.getName()).put("defaultValue", flag.getDefaultValue())
                    .put("options", new JSONArray(Arrays.asList(flag.getOptions()))));
        }
        JSONArray remoteVariables = new JSONArray();
        for (RemoteConfigurationBase remoteVariable : new TreeMap<>(remoteConfigurationRepository.getAllRemoteVariables()).values()) {
            remoteVariables.put(new JSONObject().put("name", remoteVariable.getName())
                    .put("defaultValue", remoteVariable.getDefaultValue()).put("type", remoteVariable.getType()));
        }
        JSONArray customProperties = new JSONArray();
        for (CustomProperty property : new TreeMap<>(customPropertiesRepository.getAllProperties()).values()) {
            customProperties.put(new JSONObject().put("name", property.getName()).put("type", property.getType().toString()));
        }
        // LinkedHashMap keeps insertion order, which fixes the order in which the values are
        // joined for the hash below.
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("app_key", deviceProperties.getRolloutKey());
        // The platform is taken from the device's full property map, not from its query parts.
        parameters.put("platform", deviceProperties.getAllProperties().get(DeviceProperties.PropertyType.PLATFORM.toString()));
        parameters.put("feature_flags", flags.toString());
        parameters.put("remote_variables", remoteVariables.toString());
        parameters.put("custom_properties", customProperties.toString());
        // The hash is computed before state_md5 is added, so it covers only the five values above;
        // values k, p, [], [], [] join as "k|p|[]|[]|[]", and a null platform joins as "null".
        parameters.put(STATE_MD5, MD5Generator.createMD5(
                parameters.values().stream().map(String::valueOf).collect(Collectors.joining("|"))));
        return parameters;
    }
}
