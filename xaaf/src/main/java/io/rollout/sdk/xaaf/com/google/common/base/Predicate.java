/*
 * A one-method test on a T value that also redeclares equals.
 */
package io.rollout.sdk.xaaf.com.google.common.base;

public interface Predicate<T> {
  @Override
  boolean equals(Object object);

  boolean apply(T input);
}
