package io.rollout.sdk.xaaf.remoteconfiguration.types;

import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.sdk.xaaf.roxx.Parser;

/**
 * A double remote variable; a number, or text holding one, converts.
 */
public class RoxConfigurationDouble extends RemoteConfigurationBase<Double> {
    public RoxConfigurationDouble(Double defaultValue) {
        super(defaultValue, "double");
    }

    @Override
    protected Double convert(Object value) {
        // Text must be a plain decimal such as "2.5". "x", "1e3" and " 2" give null.
        return Parser.toNumber(value);
    }
}
