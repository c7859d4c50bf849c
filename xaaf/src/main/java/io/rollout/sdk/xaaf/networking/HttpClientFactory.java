package io.rollout.sdk.xaaf.networking;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientFactory {
    /**
     * A client for the push stream, which stays open with no read timeout.
     */
    public OkHttpClient pushClient() {
        // In OkHttp 0 means no timeout; otherwise a quiet stream would be dropped after the
        // default ten seconds.
        return new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    }
}
