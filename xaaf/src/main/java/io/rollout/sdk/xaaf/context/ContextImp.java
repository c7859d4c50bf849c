/*
 * Context backed by a concurrent map. It copies the initial entries only when the map is non-null
 * and holds no null key or value, so a single null entry leaves the context empty.
 */
package io.rollout.sdk.xaaf.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContextImp implements Context {
  private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

  protected ContextImp(Map<String, Object> initialValues) {
    if (initialValues != null && !initialValues.containsKey(null) && !initialValues.containsValue(null)) // do not accept null keys or values
    {
      values.putAll(initialValues);
    }
  }

  @Override
  public Object get(String key) {
    // ConcurrentHashMap rejects a null key on lookup, so null is answered here first.
    if (key == null) {
      return null;
    }
    return values.get(key);
  }

}
