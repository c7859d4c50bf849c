package io.rollout.sdk.xaaf.remoteconfiguration.types;

import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationBase;

/**
 * A boolean remote variable; a result of true or false, or the text "true" or "false", converts.
 */
public class RoxConfigurationBool extends RemoteConfigurationBase<Boolean> {
    public RoxConfigurationBool(boolean defaultValue) {
        super(defaultValue, "bool");
    }

    @Override
    protected Boolean convert(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Other text, such as "yes" or "TRUE", and any number give null.
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf((String) value) : null;
    }
}
