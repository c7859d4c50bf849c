/*
 * Describes a self-managed deployment. The server and analytics URLs are parsed from the addresses
 * in SelfManagedOptions, while the cache-miss, state and push URLs are always null.
 */
package io.rollout.sdk.xaaf.client;

import java.net.MalformedURLException;
import java.net.URL;

public class SelfManagedEnvironment implements IEnvironment {

    private final URL serverURL;
    private final URL analyticsURL;
    private final URL cacheMissURL = null;
    private final URL stateURL = null;
    private final URL pushURL = null;

    /**
     * Both addresses are parsed eagerly. A malformed one is rethrown as an unchecked
     * RuntimeException, so construction fails instead of producing a half-built environment.
     */
    public SelfManagedEnvironment(SelfManagedOptions selfManagedOptions) {
        try {
            this.serverURL = new URL(selfManagedOptions.getServerAddress());
            this.analyticsURL = new URL(selfManagedOptions.getAnalyticsAddress());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public URL getServerURL() {
        return this.serverURL;
    }


    @Override
    public URL getAnalyticsURL() {
        return this.analyticsURL;
    }

    @Override
    public URL getCacheMissURL() {
        return this.cacheMissURL;
    }

    @Override
    public URL getStateURL() {
        return this.stateURL;
    }

    @Override
    public URL getPushURL() {
        return this.pushURL;
    }

    public String name() {
        return "SELF_MANAGE";
    }

    @Override
    public Boolean getIsSelfManaged() {
        return true;
    }


    @Override
    public String toString() {
        // The text is the fixed name followed by the server URL in parentheses.
        return String.format("%s (%s)", this.name(), this.getServerURL());
    }
}
