package io.rollout.sdk.xaaf.logging;

/**
 * The SDK's log sink; Logging holds the one in use.
 */
public interface Logger {
    /**
     * The default logger drops debug messages, so nothing should rely on them being seen.
     */
    void debug(String message);

    void debug(String message, Throwable throwable);

    void warn(String message, Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);
}
