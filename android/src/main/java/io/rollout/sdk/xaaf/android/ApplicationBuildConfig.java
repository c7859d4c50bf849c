/*
 * Loads an optional embedded configuration from the app's generated BuildConfig class, found by
 * reflection as <package>.BuildConfig. It reads the ROX_EMBEDDED_CONFIGURATION field and
 * Base64-decodes it once, at construction.
 */
package io.rollout.sdk.xaaf.android;

import android.content.Context;

import io.rollout.sdk.xaaf.logging.Logging;
import io.rollout.sdk.xaaf.utils.Base64;

public class ApplicationBuildConfig {
    private Context context;
    private byte[] embeddedConfiguration;

    public ApplicationBuildConfig(Context context) {
        this.context = context;
        this.embeddedConfiguration = readBuildConfigField("ROX_EMBEDDED_CONFIGURATION");
    }

    private byte[] readBuildConfigField(String fieldName) {
        Object value = null;

        try {
            // The field is static, so get is called with a null receiver. A missing class or field
            // throws and is caught below.
            value = Class.forName(context.getPackageName() + ".BuildConfig").getField(fieldName).get(null);
        } catch (Exception e) {
            // Any exception leaves value null, so the method returns null rather than failing.
            Logging.getLogger().debug("No embedded configuration found");
        }

        // A field that exists but does not hold a String also gives null.
        if (value instanceof String) {
            return Base64.decode((String) value, 0);
        } else {
            return null;
        }
    }

    public byte[] getEmbeddedConfiguration() {
        return embeddedConfiguration;
    }
}
