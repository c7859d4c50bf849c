/*
 * Collects device, locale, app and SDK details into one string map used as request query
 * parameters. The constructor fills the map once, and getQueryStringParts and
 * getQueryStringPartsForCacheURL refill it before each use, so screen size and locale reflect the
 * current state. The getters read back from that same map. RoxOptions can override the platform
 * name and the app version.
 */
package io.rollout.sdk.xaaf.android.reporting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import io.rollout.sdk.xaaf.android.client.RoxOptions;
import io.rollout.sdk.xaaf.reporting.DeviceProperties;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Basic ( Android ) Device properties specific for Android
 */
public class AndroidDeviceProperties implements DeviceProperties {

    private String rolloutKey;
    /**
     * Always reported by getOriginalPlatform, even when the options override the platform stored
     * in the map.
     */
    private final String defaultPlatform = "Android";

    public enum AndroidProperty {
        MANUFACTURER("manufacturer"),
        OS_VER("os_version"),
        MODEL("model"),
        DEVICE_NAME("device_name"),
        SCREEN_HEIGHT("screen_height"),
        SCREEN_WIDTH("screen_width"),
        LANG("language"),
        COUNTRY("country");

        private final String text;

        AndroidProperty(final String text) {
            this.text = text;
        }

        @Override
        public final String toString() {
            return text;
        }
    }

    /**
     * Keyed by the text of PropertyType or AndroidProperty; one map instance is kept and
     * overwritten in place on each refill.
     */
    private Map<String, String> properties;

    @Override
    public Map<String, String> getAllProperties() {
        // Returns the field itself, so later refills show through to anyone holding it.
        return properties;
    }

    @Override
    public Map<String, String> getQueryStringParts() {
        populateProperties();
        return getAllProperties();
    }

    @Override
    public Map<String, String> getQueryStringPartsForCacheURL() {
        // Refills everything even though only the distinct ID is sent; the result is a new map
        // holding just that entry.
        populateProperties();
        Map<String, String> queryParts = new HashMap<>();
        queryParts.put(PropertyType.DISTINCT_ID.toString(), getDistinctId());
        return queryParts;
    }

    private Context context;

    private final RoxOptions sdkOptions;

    public AndroidDeviceProperties(String rolloutKey, Context context, RoxOptions sdkOptions) {
        this.context = context;
        this.rolloutKey = rolloutKey;
        this.sdkOptions = sdkOptions;
        // Must exist before populateProperties writes into it.
        properties = new HashMap<>();

        populateProperties();
    }

    private void putProperty(String property, String value) {
        properties.put(property, value);
    }

    private String getProperty(PropertyType type) {
        return properties.get(type.toString());
    }

    private void populateProperties() {
        putProperty(PropertyType.PLATFORM.toString(), getDefaultPlatformName());
        putProperty(PropertyType.APP_RELEASE.toString(), getAppVersion());
        putProperty(PropertyType.APP_KEY.toString(), rolloutKey);
        putProperty(PropertyType.LANG.toString(), Locale.getDefault().getLanguage());
        // ANDROID_ID from secure settings becomes the distinct ID.
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        putProperty(PropertyType.DISTINCT_ID.toString(), androidId);

        DisplayMetrics displayM = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The default display's metrics give pixel height and width, stored as decimal strings;
        // for example, 1920 becomes "1920".
        windowManager.getDefaultDisplay().getMetrics(displayM);

        putProperty(AndroidProperty.SCREEN_HEIGHT.toString(), Integer.toString(displayM.heightPixels));
        putProperty(AndroidProperty.SCREEN_WIDTH.toString(), Integer.toString(displayM.widthPixels));
        putProperty(AndroidProperty.MANUFACTURER.toString(), Build.MANUFACTURER);
        putProperty(AndroidProperty.MODEL.toString(), Build.MODEL);
        putProperty(AndroidProperty.DEVICE_NAME.toString(), Build.PRODUCT);
        putProperty(AndroidProperty.COUNTRY.toString(), Locale.getDefault().getCountry());
        putProperty(AndroidProperty.OS_VER.toString(), Build.VERSION.RELEASE);
        // Fixed library and API version strings, read back by getLibVersion and getApiVersion.
        putProperty(PropertyType.LIB.toString(), "4.7.0");
        putProperty(PropertyType.API.toString(), "1.7.0");
    }

    private String getDefaultPlatformName() {
        String platform = this.defaultPlatform;

        // A non-null platform from the options replaces the default; for example,
        // withPlatform("TV") yields "TV", and otherwise "Android" is used.
        if(this.sdkOptions.getPlatform() != null){
            platform = this.sdkOptions.getPlatform();
        }

        return platform;
    }

    private String getAppVersion() {
        String appVersion;
        // An explicit version from the options wins; otherwise the package versionName is used, or
        // an empty string when that is null.
        if (sdkOptions != null && sdkOptions.getVersion() != null) {
            appVersion = sdkOptions.getVersion();
        } else {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (info.versionName != null) {
                    appVersion = info.versionName;
                } else {
                    appVersion = "";
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A failed lookup of this app's own package becomes an unchecked exception, which
                // escapes the constructor and every refill.
                throw new RuntimeException("Rox: could not get version name", e);
            }
        }
        return appVersion;
    }

    @Override
    public String getDistinctId() {
        // The value as of the most recent refill.
        return getProperty(PropertyType.DISTINCT_ID);
    }

    @Override
    public String getLibVersion() {
        return getProperty(PropertyType.LIB);
    }

    @Override
    public String getApiVersion() {
        return getProperty(PropertyType.API);
    }

    @Override
    public String getRolloutKey() {
        return rolloutKey;
    }

    @Override
    public String getOriginalPlatform() {
        return defaultPlatform;
    }
}
