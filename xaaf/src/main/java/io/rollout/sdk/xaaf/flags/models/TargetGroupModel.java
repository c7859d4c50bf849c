package io.rollout.sdk.xaaf.flags.models;

/**
 * A target group: the devices for which its condition is true.
 */
public class TargetGroupModel {
    private final String id;
    private final String condition;

    /**
     * Holds the condition text only; evaluating it is left to whoever reads the model.
     */
    public TargetGroupModel(String id, String condition) {
        this.id = id;
        this.condition = condition;
    }

    public String getId() {
        return id;
    }

    public String getCondition() {
        return condition;
    }
}
