/*
 * Each invoke cancels the pending run and schedules a new one delayMs ahead. With a 500 ms delay,
 * invokes at 0 and 100 ms run the action once, at about 600 ms.
 */
package io.rollout.sdk.xaaf.utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the action once, delayMs after the last of a burst of invoke calls.
 */
public class Debouncer {
    private final long delayMs;
    private final Runnable action;
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> pending;

    public Debouncer(long delayMs, Runnable action, ScheduledExecutorService executor) {
        this.delayMs = delayMs;
        this.action = action;
        this.executor = executor;
    }

    public synchronized void invoke() {
        if (pending != null) {
            // cancel(false) does not interrupt a run already in progress; that run finishes and
            // the new one still follows.
            pending.cancel(false);
        }
        pending = executor.schedule(action, delayMs, TimeUnit.MILLISECONDS);
    }
}
