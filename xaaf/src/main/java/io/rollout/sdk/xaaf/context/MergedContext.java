/*
 * Looks a key up in the local context first, then the global one. Either context may be null, and
 * a null local value lets the global value through.
 */
package io.rollout.sdk.xaaf.context;

public class MergedContext implements Context {
  Context globalContext;
  Context localContext;

  public MergedContext(Context globalContext, Context localContext) {
    this.globalContext = globalContext;
    this.localContext = localContext;
  }

  @Override
  public Object get(String key) {
    if (this.localContext != null && this.localContext.get(key) != null){
      return localContext.get(key);
    }
    if (this.globalContext != null){
      return globalContext.get(key);
    }
    return null;
  }
}
