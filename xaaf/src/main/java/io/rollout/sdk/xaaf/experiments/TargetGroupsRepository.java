/*
 * Holds the target groups of the latest configuration and finds one by id with a linear scan,
 * returning null when no id matches.
 */
package io.rollout.sdk.xaaf.experiments;

import io.rollout.sdk.xaaf.flags.models.TargetGroupModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The target groups of the last configuration applied.
 */
public class TargetGroupsRepository {
    /**
     * volatile and replaced as a whole list, so a lookup sees either the old list or the new one.
     */
    private volatile List<TargetGroupModel> targetGroups = new ArrayList<>();

    public void setTargetGroups(List<TargetGroupModel> targetGroups) {
        this.targetGroups = targetGroups;
    }

    public TargetGroupModel getTargetGroup(String id) {
        for (TargetGroupModel targetGroup : targetGroups) {
            if (targetGroup.getId().equals(id)) {
                return targetGroup;
            }
        }
        return null;
    }
}
