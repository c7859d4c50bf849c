/*
 * Computes a flag's string value on each read from state set after construction: the name, parser,
 * experiment, overrides, impression notifier and freeze. These fields are volatile, so a read on
 * any thread sees the latest assignment. peek resolves the value and may freeze it; getValue wraps
 * peek and reports an Impression; unfreeze lets the next freezing read compute again.
 */
package io.rollout.sdk.xaaf.flags;

import io.rollout.sdk.xaaf.client.Freeze;
import io.rollout.sdk.xaaf.client.ImpressionNotifier;
import io.rollout.sdk.xaaf.context.Context;
import io.rollout.sdk.xaaf.flags.models.ExperimentModel;
import io.rollout.sdk.xaaf.models.Experiment;
import io.rollout.sdk.xaaf.models.ReportingValue;
import io.rollout.sdk.xaaf.roxx.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A flag with string values. Its value is the override when one is set, else the frozen value
 * when frozen, else the result of the condition of the experiment naming it, else its default.
 */
public class BaseVariant {
    private final String defaultValue;
    private final String[] options;
    private volatile String name;
    private volatile Parser parser;
    private volatile ExperimentModel experiment;
    private volatile FlagOverrides overrides;
    private volatile ImpressionNotifier impressionNotifier;
    private volatile Freeze freeze;
    private volatile String frozenValue;
    private volatile boolean frozen;

    /**
     * The default is added to the options when they lack it.
     */
    public BaseVariant(String defaultValue, String[] options) {
        this.defaultValue = defaultValue;
        // Copied into a new list so adding the default leaves the caller's array untouched, and a
        // null array counts as empty. For example, ("b", {"a"}) gives options {"a", "b"}.
        List<String> allOptions = new ArrayList<>(options == null ? new ArrayList<>() : Arrays.asList(options));
        if (!allOptions.contains(defaultValue)) {
            allOptions.add(defaultValue);
        }
        this.options = allOptions.toArray(new String[0]);
    }

    /**
     * Reads the value and tells the impression notifier.
     */
    public String getValue(Context context) {
        // The experiment and notifier are read into locals so each null check and later use see
        // the same object, even if setForEvaluation runs meanwhile.
        String value = peek(context, true, true);
        ExperimentModel currentExperiment = experiment;
        ImpressionNotifier notifier = impressionNotifier;
        if (notifier != null) {
            // The impression carries the name and value, plus the experiment's id when an
            // experiment is set; otherwise its experiment parts are null.
            notifier.onImpression(new Impression(new ReportingValue(name, value),
                    currentExperiment == null ? null : new Experiment(currentExperiment.getId()),
                    currentExperiment, context));
        }
        return value;
    }

    /**
     * Reads the value without an impression.
     */
    public String peek() {
        // Evaluates with a null context, yet still applies overrides and may freeze the variant.
        return peek(null, true, true);
    }

    /**
     * The first read with useFreeze freezes a variant that has a freeze.
     */
    String peek(Context context, boolean useOverrides, boolean useFreeze) {
        FlagOverrides currentOverrides = overrides;
        // Overrides are checked before the frozen value, so an override shows even on a frozen
        // variant and never writes frozenValue.
        if (useOverrides && currentOverrides != null && currentOverrides.hasOverride(name)) {
            return currentOverrides.getOverride(name);
        }
        if (useFreeze && frozen) {
            return frozenValue;
        }
        String value = defaultValue;
        ExperimentModel currentExperiment = experiment;
        Parser currentParser = parser;
        if (currentExperiment != null && currentParser != null) {
            // A null result keeps the default. Any other result is turned to text and used, even
            // if it is not one of the options.
            String result = Parser.toText(currentParser.evaluateExpression(currentExperiment.getCondition(), context));
            if (result != null) {
                value = result;
            }
        }
        // Freezes whatever was computed, the default included; with no freeze set, every read
        // computes again. frozenValue is written before frozen, so a thread that sees frozen true
        // also sees the value.
        if (useFreeze && freeze != null) {
            frozenValue = value;
            frozen = true;
        }
        return value;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String[] getOptions() {
        return options;
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * A null parser or experiment makes peek fall back to the default.
     */
    void setForEvaluation(Parser parser, ExperimentModel experiment, FlagOverrides overrides,
                          ImpressionNotifier impressionNotifier) {
        this.parser = parser;
        this.experiment = experiment;
        this.overrides = overrides;
        this.impressionNotifier = impressionNotifier;
    }

    void setFreeze(Freeze freeze) {
        this.freeze = freeze;
    }

    void unfreeze(Freeze kind) {
        // Lifts the freeze only when kind is at least the variant's freeze in declaration order:
        // UntilLaunch lifts an UntilForeground freeze, but UntilForeground leaves an UntilLaunch
        // freeze in place. frozenValue is kept until the next freezing read overwrites it.
        if (freeze != null && kind != null && kind.compareTo(freeze) >= 0) {
            frozen = false;
        }
    }
}
