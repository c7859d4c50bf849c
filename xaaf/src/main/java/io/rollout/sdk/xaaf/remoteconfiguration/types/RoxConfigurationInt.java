package io.rollout.sdk.xaaf.remoteconfiguration.types;

import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.sdk.xaaf.roxx.Parser;

/**
 * An integer remote variable; a whole number, or text holding one, converts.
 */
public class RoxConfigurationInt extends RemoteConfigurationBase<Integer> {
    public RoxConfigurationInt(Integer defaultValue) {
        super(defaultValue, "int");
    }

    @Override
    protected Integer convert(Object value) {
        Double number = Parser.toNumber(value);
        // Only whole values convert: "42" gives 42, while 2.5 gives null. Values beyond int range
        // saturate at Integer.MAX_VALUE or MIN_VALUE through intValue.
        return number != null && number == Math.rint(number) ? number.intValue() : null;
    }
}
