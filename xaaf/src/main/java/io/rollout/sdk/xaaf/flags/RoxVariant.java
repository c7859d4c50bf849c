package io.rollout.sdk.xaaf.flags;

/**
 * The multi-valued flag apps declare in their containers.
 */
public class RoxVariant extends BaseVariant {
    public RoxVariant(String defaultValue, String[] options) {
        super(defaultValue, options);
    }

    public String getValue() {
        // Read with no context.
        return getValue(null);
    }
}
