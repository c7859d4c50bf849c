package io.rollout.sdk.xaaf.flags;

/**
 * The on/off flag apps declare in their containers.
 */
public class RoxFlag extends BaseFlag {
    public RoxFlag(boolean defaultValue) {
        super(defaultValue);
    }

    public boolean isEnabled() {
        // Read with no context.
        return isEnabled(null);
    }
}
