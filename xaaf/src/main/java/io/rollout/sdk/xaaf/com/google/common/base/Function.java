/*
 * A one-method transform from F to T that also redeclares equals.
 */
package io.rollout.sdk.xaaf.com.google.common.base;

public interface Function<F, T> {
  @Override
  boolean equals(Object object);

  T apply(F from);
}
