/*
 * Reads the SDK's settings from the app's manifest meta-data. The API key comes from "rox.apiKey"
 * unless the caller passes one. The environment comes from "rox.environment", defaults to
 * production, and turns a local setting into Android-local. Caching is reported as enabled and
 * periodic fetch as off. The cache directory sits under the app's private files folder.
 */
package io.rollout.sdk.xaaf.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.rollout.sdk.xaaf.client.Environment;
import io.rollout.sdk.xaaf.client.Settings;

public class AndroidSettings implements Settings {
    private Context context;
    private Environment environment;
    private String roxKey;

    public AndroidSettings(Context context, String alternativeRoxKey) {
        this.context = context;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An app with no meta-data gets an empty Bundle, so the getString lookups below return
            // null instead of dereferencing null.
            if (ai.metaData == null) ai.metaData = new Bundle();
            if (alternativeRoxKey != null) {
                this.roxKey = alternativeRoxKey;
            } else {
                this.roxKey = ai.metaData.getString("rox.apiKey");
            }
            String environmentName = ai.metaData.getString("rox.environment");
            // Environment.valueOf needs the exact, case-sensitive name of an enum constant.
            this.environment = environmentName == null ? Environment.PRODUCTION : Environment.valueOf(environmentName);

            if (this.environment == Environment.LOCAL) {
                this.environment = Environment.ANDROID_LOCAL;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    public Environment getRolloutEnvironment() {
        return this.environment;
    }

    @Override
    public boolean isCachingDisabled() {
        return false;
    }

    @Override
    public boolean shouldPerformPeriodicFetch() {
        return false;
    }

    @Override
    public String getRoxKey() {
        return this.roxKey;
    }

    @Override
    public String getWritableCachePath() {
        String path = context.getFilesDir().getAbsolutePath();
        // getClass() is the runtime class, so a subclass in another package gets a folder named
        // after its own package.
        String packageName = getClass().getPackage().getName();

        if (packageName.equals("io.rollout.android")) {
            return path;
        }

        // For example, a files dir of "/files" and package "io.rollout.sdk.xaaf.android" give
        // "/files/io.rollout.sdk.xaaf.android".
        return path + "/" + packageName;
    }
}
