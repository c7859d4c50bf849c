package io.rollout.sdk.xaaf.flags;

import io.rollout.sdk.xaaf.context.Context;

/**
 * A variant whose options are an enum's constants. It is registered through its raw string
 * variant; a value naming no constant reads as the default.
 */
public class BaseEnumVariant<E extends Enum<E>> {
    private final E defaultValue;
    private final BaseVariant rawVariant;

    /**
     * The default must not be null, because the enum class is taken from it.
     */
    public BaseEnumVariant(E defaultValue) {
        this.defaultValue = defaultValue;
        E[] constants = defaultValue.getDeclaringClass().getEnumConstants();
        String[] names = new String[constants.length];
        for (int i = 0; i < constants.length; i++) {
            names[i] = constants[i].name();
        }
        // The options are the constant names, so a value outside them can still arrive through an
        // override or a condition.
        this.rawVariant = new BaseVariant(defaultValue.name(), names);
    }

    public BaseVariant getRawVariant() {
        return rawVariant;
    }

    public E getValue(Context context) {
        String value = rawVariant.getValue(context);
        for (E constant : defaultValue.getDeclaringClass().getEnumConstants()) {
            // Names match exactly and case-sensitively. For example, "red" for a constant RED
            // gives the default.
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return defaultValue;
    }
}
