package io.rollout.sdk.xaaf.configuration;

/**
 * Marks an app class whose flag and remote variable fields are registered under a namespace.
 */
public interface RoxContainer {
}
