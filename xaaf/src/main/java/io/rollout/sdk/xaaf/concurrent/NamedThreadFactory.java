package io.rollout.sdk.xaaf.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates a custom Thread Factory, the newly created threads have custom names
 */
public class NamedThreadFactory implements ThreadFactory {
  /**
   * Static, so every factory created in the process gets its own pool number.
   */
  private static final AtomicInteger poolNumber = new AtomicInteger(1);
  private final ThreadGroup group;
  private final AtomicInteger threadNumber = new AtomicInteger(1);
  private final String namePrefix;

  /**
   * Creates a new NamedThreadFactory
   *
   * @param poolName name of the pool to create the thread factory in
   */
  public NamedThreadFactory(String poolName) {
    SecurityManager s = System.getSecurityManager();
    // Uses the security manager's thread group when one is installed, otherwise the creating
    // thread's group.
    group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
    // Uses poolName + "Pool-" + poolNumber + "-thread-" as the namePrefix
    namePrefix = poolName + "Pool-" + poolNumber.getAndIncrement() + "-thread-";
  }

  /**
   * Creates a new thread with a custom name
   */
  @Override
  public Thread newThread(Runnable r) {
    // For example, poolName "X" gives "XPool-1-thread-1", then "XPool-1-thread-2". Stack size 0
    // means the VM default.
    Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
    // New threads inherit daemon status and priority from their creator. Resetting them makes
    // every thread non-daemon at normal priority, so these threads keep the JVM alive.
    if (t.isDaemon()) {
      t.setDaemon(false);
    }
    if (t.getPriority() != Thread.NORM_PRIORITY) {
      t.setPriority(Thread.NORM_PRIORITY);
    }
    return t;
  }

}
