package io.rollout.sdk.xaaf.remoteconfiguration;

import io.rollout.sdk.xaaf.client.Freeze;
import io.rollout.sdk.xaaf.context.Context;
import io.rollout.sdk.xaaf.roxx.Parser;

/**
 * A remote variable: the value its configuration condition gives, converted to T, else its
 * default. A frozen variable keeps its first read value until unfrozen at its level or above.
 */
public abstract class RemoteConfigurationBase<T> {
    private final T defaultValue;
    private final String type;
    private volatile String name;
    private volatile Parser parser;
    private volatile RemoteConfigurationModel model;
    private volatile Freeze freeze;
    private volatile T frozenValue;
    private volatile boolean frozen;

    /**
     * @param type the wire name of the value type: bool, int, double or string
     */
    protected RemoteConfigurationBase(T defaultValue, String type) {
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * Converts a condition result, answering null when it does not convert.
     */
    protected abstract T convert(Object value);

    public T getValue(Context context) {
        // Once frozen, neither the parser nor the model is consulted until unfreeze.
        if (frozen) {
            return frozenValue;
        }
        T value = defaultValue;
        // Before setForEvaluation gives both a parser and a model, the default is returned.
        if (parser != null && model != null) {
            T converted = convert(parser.evaluateExpression(model.getCondition(), context));
            // A result that does not convert falls back to the default rather than null.
            if (converted != null) {
                value = converted;
            }
        }
        // The first read after a freeze level is set freezes the value, default included.
        if (freeze != null) {
            // Written before frozen, so with both volatile a reader that sees frozen true also
            // sees this value.
            frozenValue = value;
            frozen = true;
        }
        return value;
    }

    public T getValue() {
        return getValue(null);
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    void setForEvaluation(Parser parser, RemoteConfigurationModel model) {
        // Passing null for either makes reads return the default again.
        this.parser = parser;
        this.model = model;
    }

    void setFreeze(Freeze freeze) {
        this.freeze = freeze;
    }

    void unfreeze(Freeze kind) {
        // Only a level at or above the set one, by enum order, unfreezes; freeze stays set, so the
        // next read freezes again.
        if (freeze != null && kind != null && kind.compareTo(freeze) >= 0) {
            frozen = false;
        }
    }
}
