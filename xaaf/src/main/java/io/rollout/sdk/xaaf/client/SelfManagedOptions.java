/*
 * Carries the server and analytics address strings, stored exactly as given, that
 * SelfManagedEnvironment turns into URLs.
 */
package io.rollout.sdk.xaaf.client;

public class SelfManagedOptions {
    private String serverAddress;
    private String analyticsAddress;

    public SelfManagedOptions(String server, String analytics){
        this.serverAddress = server;
        this.analyticsAddress = analytics;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getAnalyticsAddress() {
        return analyticsAddress;
    }
}
