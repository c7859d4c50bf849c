package io.rollout.sdk.xaaf.client;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The back ends the SDK knows. The service's production addresses are not known to this code, so
 * PRODUCTION answers placeholder .invalid hosts. LOCAL and ANDROID_LOCAL reach the stand-in back
 * end at the host:port of the system property rox.local.host, read each time a URL is built;
 * without it LOCAL uses localhost:8557 and ANDROID_LOCAL 10.0.2.2:8557, the emulator's address of
 * the development machine.
 */
public enum Environment implements IEnvironment {
    PRODUCTION(null),
    LOCAL("localhost:8557"),
    ANDROID_LOCAL("10.0.2.2:8557");

    private final String defaultLocalHost;

    Environment(String defaultLocalHost) {
        this.defaultLocalHost = defaultLocalHost;
    }

    private URL url(String productionHost, String localPath) {
        try {
            return new URL(defaultLocalHost == null ? "https://" + productionHost
                    : "http://" + System.getProperty("rox.local.host", defaultLocalHost) + localPath);
        } catch (MalformedURLException e) {
            // Rethrown unchecked, so no URL getter declares a checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public URL getServerURL() {
        return url("api.invalid", "/api");
    }

    @Override
    public URL getAnalyticsURL() {
        return url("analytics.invalid", "/analytics");
    }

    @Override
    public URL getCacheMissURL() {
        return url("cdn.invalid", "/cdn");
    }

    @Override
    public URL getStateURL() {
        return url("state.invalid", "/state");
    }

    @Override
    public URL getPushURL() {
        return url("push.invalid", "/push");
    }

    @Override
    public Boolean getIsSelfManaged() {
        // None of the enum's environments is self-managed.
        return false;
    }
}
