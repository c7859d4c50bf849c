package io.rollout.sdk.xaaf.context;

import java.util.Map;

public interface Context {

  /**
   * Returns the value corresponding to the given key.
   * A null value or null key will never have a value.
   *
   * @return -
   * a value corresponding to the key, or null if not found
   */
  Object get(String key);

  /**
   * A map with any null key or value yields an empty context.
   */
  class Builder {
    public Context from(Map<String, Object> map) {
      return new ContextImp(map);
    }
  }
}
