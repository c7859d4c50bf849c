package io.rollout.sdk.xaaf.models;

/**
 * The experiment behind an impression, as handed to the host app.
 */
public class Experiment {
    private final String identifier;

    /**
     * identifier is kept as given, with no check for null or empty.
     */
    public Experiment(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
