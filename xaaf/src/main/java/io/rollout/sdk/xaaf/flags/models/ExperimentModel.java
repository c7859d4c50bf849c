package io.rollout.sdk.xaaf.flags.models;

import java.util.List;

/**
 * One experiment of a configuration: the condition that gives the value of each flag it names.
 */
public class ExperimentModel {
    private final String id;
    private final String condition;
    private final List<String> flags;
    private final String stickinessProperty;

    /**
     * flags names the flags whose value this experiment's condition gives.
     */
    public ExperimentModel(String id, String condition, List<String> flags, String stickinessProperty) {
        this.id = id;
        this.condition = condition;
        this.flags = flags;
        this.stickinessProperty = stickinessProperty;
    }

    public String getId() {
        return id;
    }

    public String getCondition() {
        return condition;
    }

    /**
     * The stored list itself, not a copy, so changes made through it reach this model.
     */
    public List<String> getFlags() {
        return flags;
    }

    /**
     * Null when the configuration names none.
     */
    public String getStickinessProperty() {
        return stickinessProperty;
    }
}
