package io.rollout.sdk.xaaf.client;

import java.net.URL;

/**
 * The base addresses of the back end's services.
 */
public interface IEnvironment {
    URL getServerURL();

    URL getAnalyticsURL();

    URL getCacheMissURL();

    URL getStateURL();

    URL getPushURL();

    /**
     * A Boolean object; both implementations shown always answer non-null.
     */
    Boolean getIsSelfManaged();
}
