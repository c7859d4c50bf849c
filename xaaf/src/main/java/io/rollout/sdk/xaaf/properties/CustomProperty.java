/*
 * Holds a named, typed property whose value is either fixed at construction or produced by a
 * generator on each read. The public constructors set exactly one of the two, and getValue prefers
 * the generator. The Type enum's toString gives the lower-case wire name, so SEMVER prints
 * "semver".
 */
package io.rollout.sdk.xaaf.properties;

import io.rollout.sdk.xaaf.context.Context;

/**
 * A named property that expressions read through property(name): a fixed value or one computed
 * by a generator.
 */
public class CustomProperty<T> {

    public enum Type {
        STRING("string"),
        SEMVER("semver"),
        INT("int"),
        DOUBLE("double"),
        BOOL("bool");

        private final String text;

        Type(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final String name;
    private final Type type;
    private final T value;
    private final CustomPropertyGenerator<T> generator;

    public CustomProperty(String name, Type type, T value) {
        this(name, type, value, null);
    }

    public CustomProperty(String name, Type type, CustomPropertyGenerator<T> generator) {
        this(name, type, null, generator);
    }

    private CustomProperty(String name, Type type, T value, CustomPropertyGenerator<T> generator) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.generator = generator;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public Object getValue(Context context) {
        // A generator gets the context on every call, so its value can differ per evaluation,
        // while a fixed value ignores the context.
        return generator != null ? generator.generate(context) : value;
    }
}
