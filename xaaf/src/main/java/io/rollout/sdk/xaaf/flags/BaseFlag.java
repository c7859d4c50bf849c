package io.rollout.sdk.xaaf.flags;

import io.rollout.sdk.xaaf.context.Context;

/**
 * An on/off flag: a variant of "false" and "true".
 */
public class BaseFlag extends BaseVariant {
    public BaseFlag(boolean defaultValue) {
        super(String.valueOf(defaultValue), new String[]{"false", "true"});
    }

    public boolean isEnabled(Context context) {
        // Only exactly "true" enables. An override of "TRUE" or "1" reads as disabled.
        return "true".equals(getValue(context));
    }
}
