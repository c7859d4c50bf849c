package io.rollout.sdk.xaaf.models;

/**
 * A flag's name and the value it was read with.
 */
public class ReportingValue {
    private final String name;
    private final String value;

    /**
     * Both are kept as given, unchecked; value is text whatever the flag's type.
     */
    public ReportingValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
