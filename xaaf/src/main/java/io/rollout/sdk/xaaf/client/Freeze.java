package io.rollout.sdk.xaaf.client;

/**
 * How long a read value is kept. Declared in rising order: unfreezing at a kind lifts every
 * freeze of that kind or below.
 */
public enum Freeze {
    /**
     * Must stay first; moving it changes which freezes an unfreeze lifts.
     */
    UntilForeground,
    UntilLaunch
}
