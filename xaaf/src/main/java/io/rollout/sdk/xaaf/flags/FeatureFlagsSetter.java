/*
 * Connects each flag to its experiment along two paths: a listener for flag additions on the
 * pubsub, and setForExperiments, which replaces the experiment list and re-applies it to every
 * registered flag. Both paths end in setVariant, which hands the flag the parser, the first
 * experiment naming it (or null), the overrides and the impression notifier. peekValue evaluates
 * an experiment's condition directly, without any flag object, and InternalFlags reads its
 * switches this way.
 */
package io.rollout.sdk.xaaf.flags;

import io.rollout.sdk.xaaf.client.Freeze;
import io.rollout.sdk.xaaf.client.ImpressionNotifier;
import io.rollout.sdk.xaaf.events.Pubsub;
import io.rollout.sdk.xaaf.flags.models.ExperimentModel;
import io.rollout.sdk.xaaf.roxx.Parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gives each flag, registered now or later, the experiment of the last configuration that names
 * it, together with the parser, the overrides and the impression notifier.
 */
public class FeatureFlagsSetter {
    private final FeatureFlagsRepository repository;
    private final FlagOverrides overrides;
    private final Parser parser;
    private final ImpressionNotifier impressionNotifier;
    /**
     * Volatile so the listener thread and setForExperiments see the latest list; it is replaced
     * whole and never changed in place here, and it starts empty so flags added before any
     * configuration get a null experiment.
     */
    private volatile List<ExperimentModel> experiments = new ArrayList<>();

    public FeatureFlagsSetter(FeatureFlagsRepository repository, FlagOverrides overrides, Parser parser,
                              Pubsub<BaseVariant> pubsub, ImpressionNotifier impressionNotifier) {
        this.repository = repository;
        this.overrides = overrides;
        this.parser = parser;
        this.impressionNotifier = impressionNotifier;
        // Registered in the constructor, so flags added before this setter exists are only
        // configured at the next setForExperiments, which walks the whole repository.
        pubsub.addListener(FeatureFlagsRepository.flagAddedEvent, (eventName, variant) -> setVariant(variant));
    }

    public void setForExperiments(List<ExperimentModel> experiments) {
        // Stored before the loop, so a flag added concurrently through the listener also reads the
        // new list.
        this.experiments = experiments;
        for (BaseVariant variant : repository.getAllFlags().values()) {
            setVariant(variant);
        }
    }

    private void setVariant(BaseVariant variant) {
        variant.setForEvaluation(parser, experimentFor(variant.getName()), overrides, impressionNotifier);
    }

    /**
     * A linear scan: when several experiments name the flag, the first in list order wins, and
     * null means no experiment applies.
     */
    private ExperimentModel experimentFor(String flagName) {
        for (ExperimentModel experiment : experiments) {
            if (experiment.getFlags().contains(flagName)) {
                return experiment;
            }
        }
        return null;
    }

    /**
     * The value the experiment naming the flag gives, registered or not; null when none does.
     */
    public String peekValue(String flagName) {
        ExperimentModel experiment = experimentFor(flagName);
        // The condition is evaluated with a null context, and Parser.toText turns the result into
        // the text that InternalFlags compares or parses.
        return experiment == null ? null : Parser.toText(parser.evaluateExpression(experiment.getCondition(), null));
    }

    public void unfreezeFlags(Collection<BaseVariant> flags, Freeze freeze) {
        for (BaseVariant variant : flags) {
            variant.unfreeze(freeze);
        }
    }

    public FlagOverrides getOverrides() {
        return overrides;
    }
}
