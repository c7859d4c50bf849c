package io.rollout.sdk.xaaf.properties;

import io.rollout.sdk.xaaf.context.Context;

/**
 * Computes a custom property's value each time an expression reads it.
 */
public interface CustomPropertyGenerator<T> {
    /**
     * Called once per read; nothing caches the result.
     */
    T generate(Context context);
}
