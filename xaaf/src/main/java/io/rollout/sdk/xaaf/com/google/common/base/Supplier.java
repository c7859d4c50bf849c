/*
 * Extends the standard Supplier and redeclares get, so one lambda satisfies both types.
 */
package io.rollout.sdk.xaaf.com.google.common.base;

@FunctionalInterface
public interface Supplier<T> extends java.util.function.Supplier<T> {
  @Override
  T get();
}
