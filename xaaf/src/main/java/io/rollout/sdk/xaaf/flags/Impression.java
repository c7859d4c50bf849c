/*
 * Immutable record of one flag read, holding the reported name and value, the experiment in both
 * its public and its model form, and the context of the read.
 */
package io.rollout.sdk.xaaf.flags;

import io.rollout.sdk.xaaf.context.Context;
import io.rollout.sdk.xaaf.flags.models.ExperimentModel;
import io.rollout.sdk.xaaf.models.Experiment;
import io.rollout.sdk.xaaf.models.ReportingValue;

/**
 * One read of a flag: its value, and the experiment that gave it (both null when none did).
 */
public class Impression {
    private final ReportingValue value;
    private final Experiment experiment;
    /**
     * The configuration model of the same experiment, which carries the condition, the flag names
     * and the stickiness property that Experiment, holding only an identifier, lacks.
     */
    private final ExperimentModel experimentModel;
    private final Context context;

    public Impression(ReportingValue value, Experiment experiment, ExperimentModel experimentModel, Context context) {
        this.value = value;
        this.experiment = experiment;
        this.experimentModel = experimentModel;
        this.context = context;
    }

    public ReportingValue getValue() {
        return value;
    }

    public Experiment getExperiment() {
        return experiment;
    }

    public ExperimentModel getExperimentModel() {
        return experimentModel;
    }

    public Context getContext() {
        return context;
    }
}
