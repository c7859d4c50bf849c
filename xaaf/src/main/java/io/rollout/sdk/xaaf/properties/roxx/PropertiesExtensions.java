/*
 * Registers a property operator on the given parser that looks up its argument's text in the
 * repository. extend must run before expressions use property(...).
 */
package io.rollout.sdk.xaaf.properties.roxx;

import io.rollout.sdk.xaaf.properties.CustomPropertiesRepository;
import io.rollout.sdk.xaaf.properties.CustomProperty;
import io.rollout.sdk.xaaf.roxx.Parser;

/**
 * Adds property(name): the custom property's value for the evaluation's context, else undefined.
 */
public class PropertiesExtensions {
    private final Parser parser;
    private final CustomPropertiesRepository repository;

    public PropertiesExtensions(Parser parser, CustomPropertiesRepository repository) {
        this.parser = parser;
        this.repository = repository;
    }

    public void extend() {
        parser.addOperator("property", (args, context) -> {
            // toText turns a numeric argument such as 3.0 into "3", and undefined into null, which
            // finds no property.
            CustomProperty property = repository.getCustomPropertyByName(Parser.toText(args.get(0)));
            return property == null ? null : property.getValue(context);
        });
    }
}
