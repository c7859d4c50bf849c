package io.rollout.sdk.xaaf.remoteconfiguration.types;

import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.sdk.xaaf.roxx.Parser;

/**
 * A text remote variable; any defined result converts to its text.
 */
public class RoxConfigurationString extends RemoteConfigurationBase<String> {
    public RoxConfigurationString(String defaultValue) {
        super(defaultValue, "string");
    }

    @Override
    protected String convert(Object value) {
        // Whole numbers lose their fraction, so 3.0 gives "3". Undefined gives null.
        return Parser.toText(value);
    }
}
