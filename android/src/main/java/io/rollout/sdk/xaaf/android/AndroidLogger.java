/*
 * Writes SDK messages to the Android log under the tag "io.rollout". Debug and warning messages
 * are written only when the verbose level given at construction is the debug level. Error messages
 * are written at every level.
 */
package io.rollout.sdk.xaaf.android;

import android.util.Log;

import io.rollout.sdk.xaaf.android.client.RoxOptions;
import io.rollout.sdk.xaaf.logging.Logger;

/**
 * Android specific implementation of logger
 */
public class AndroidLogger implements Logger {

    /**
     * Fixed at construction; it decides whether the debug and warn methods write anything.
     */
    private final RoxOptions.VerboseLevel verboseLevel;

    public AndroidLogger(RoxOptions.VerboseLevel verboseLevel) {
        this.verboseLevel = verboseLevel;
    }

    public boolean isDebugLevel() {
        return verboseLevel == RoxOptions.VerboseLevel.VERBOSE_LEVEL_DEBUG;
    }

    @Override
    public void debug(String message) {
        if (isDebugLevel())
            Log.d("io.rollout", message);
    }

    public void debug(String message, Throwable throwable) {
        if (isDebugLevel())
            Log.d("io.rollout", message, throwable);
    }

    public void warn(String message) {
        if (isDebugLevel())
            Log.w("io.rollout", message);
    }

    public void warn(String message, Throwable throwable) {
        if (isDebugLevel())
            Log.w("io.rollout", message, throwable);
    }

    /**
     * Not checked against isDebugLevel, so errors still appear when the level is silent.
     */
    public void error(String message) {
        Log.e("io.rollout", message);
    }

    @Override
    public final void error(String message, Throwable throwable) {
            Log.e("io.rollout", message, throwable);
    }
}
