/*
 * Reads the SDK's own switches and numbers by evaluating, through FeatureFlagsSetter.peekValue,
 * the experiment that names each "rox.internal.*" flag, so these flags need no registration and
 * read as off or 0 until a setter is installed.
 */
package io.rollout.sdk.xaaf.flags;

import io.rollout.sdk.xaaf.client.Settings;
import io.rollout.sdk.xaaf.roxx.Parser;

import java.util.Locale;

/**
 * The SDK's own switches, read from the experiments that name "rox.internal.*" flags.
 */
public class InternalFlags {

    public enum InternalFlagNames {
        PUSH_UPDATES,
        ANALYTICS,
        THROTTLE_IN_SECONDS,
        THROTTLE_IN_PUSH;

        @Override
        public String toString() {
            // For example, THROTTLE_IN_SECONDS becomes "rox.internal.throttle_in_seconds";
            // Locale.ROOT keeps the lowercasing independent of the device locale.
            return "rox.internal." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Volatile and copied into a local in value(), so a setter installed on another thread is seen
     * and cannot turn null between the check and the call.
     */
    private volatile FeatureFlagsSetter featureFlagsSetter;

    public InternalFlags(Settings settings) {
    }

    public void setFeatureFlagsSetter(FeatureFlagsSetter featureFlagsSetter) {
        this.featureFlagsSetter = featureFlagsSetter;
    }

    public boolean isEnabled(InternalFlagNames flag) {
        // Only the exact text "true" enables the switch; null or any other value counts as off.
        return "true".equals(value(flag));
    }

    /**
     * 0 when the value is not a number.
     */
    public long getNumber(InternalFlagNames flag) {
        Double number = Parser.toNumber(value(flag));
        // longValue drops the fraction, so 2.9 gives 2.
        return number == null ? 0 : number.longValue();
    }

    private String value(InternalFlagNames flag) {
        FeatureFlagsSetter setter = featureFlagsSetter;
        return setter == null ? null : setter.peekValue(flag.toString());
    }
}
