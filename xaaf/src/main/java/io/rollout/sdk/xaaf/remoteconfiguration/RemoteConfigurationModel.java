package io.rollout.sdk.xaaf.remoteconfiguration;

/**
 * One remote variable of a configuration: the condition that gives its value.
 */
public class RemoteConfigurationModel {
    /**
     * Matched by exact, case-sensitive equality against a remote variable's full name, such as
     * "demo.s".
     */
    private final String name;
    private final String condition;

    public RemoteConfigurationModel(String name, String condition) {
        this.name = name;
        this.condition = condition;
    }

    public String getName() {
        return name;
    }

    public String getCondition() {
        return condition;
    }
}
