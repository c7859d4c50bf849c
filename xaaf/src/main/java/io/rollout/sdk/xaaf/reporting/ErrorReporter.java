package io.rollout.sdk.xaaf.reporting;

import io.rollout.sdk.xaaf.logging.Logging;

/**
 * Reports the SDK's internal errors through the log.
 */
public class ErrorReporter {
    public void report(String message, Throwable throwable) {
        // This only logs; nothing is rethrown, so the caller carries on.
        Logging.getLogger().error(message, throwable);
    }
}
