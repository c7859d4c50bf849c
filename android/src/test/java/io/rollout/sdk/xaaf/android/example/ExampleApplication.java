/*
 * Host application for the example run: Robolectric creates it, and onCreate registers one
 * container of four values under "demo", sets two custom string properties and starts the SDK with
 * an explicit key, printing each fetch result and each impression.
 */
package io.rollout.sdk.xaaf.android.example;

import android.app.Application;

import io.rollout.sdk.xaaf.android.Rox;
import io.rollout.sdk.xaaf.android.client.RoxOptions;
import io.rollout.sdk.xaaf.configuration.RoxContainer;
import io.rollout.sdk.xaaf.flags.RoxFlag;
import io.rollout.sdk.xaaf.flags.RoxVariant;
import io.rollout.sdk.xaaf.remoteconfiguration.types.RoxConfigurationInt;
import io.rollout.sdk.xaaf.remoteconfiguration.types.RoxConfigurationString;

/**
 * The example's host app: it declares its flags, registers them and starts the SDK.
 */
public class ExampleApplication extends Application {

    public static class DemoFlags implements RoxContainer {
        public final RoxFlag showBanner = new RoxFlag(false);
        /**
         * The variant's options include its default, red.
         */
        public final RoxVariant color = new RoxVariant("red", new String[]{"red", "green", "blue"});
        public final RoxConfigurationString title = new RoxConfigurationString("Welcome");
        public final RoxConfigurationInt maxItems = new RoxConfigurationInt(10);
    }

    /**
     * Static, so ExampleRun reads the same instances the SDK updates.
     */
    public static final DemoFlags flags = new DemoFlags();

    @Override
    public void onCreate() {
        super.onCreate();
        Rox.register("demo", flags);
        Rox.setCustomStringProperty("plan", "premium");
        Rox.setCustomStringProperty("user_id", "example-user");
        // Both handlers print to stdout; the fetch line also appends values(), so each fetch shows
        // the values right after it.
        Rox.setup(this, "example-key", new RoxOptions.Builder()
                .withVersion("1.2.0")
                .withConfigurationFetchedHandler(results -> System.out.println("fetched: "
                        + results.getFetcherStatus() + ", signed " + results.getCreationDate()
                        + ", changed " + results.hasChanges() + ", error " + results.getErrorDetails()
                        + "\n  values: " + values()))
                .withImpressionHandler((value, experiment) -> System.out.println("impression: "
                        + value.getName() + " = " + value.getValue()
                        + (experiment != null ? " (experiment " + experiment.getIdentifier() + ")" : "")))
                .build());
    }

    /**
     * Builds one log line of the four values; the flag and the variant are read through peek(),
     * the two configurations through getValue().
     */
    static String values() {
        return "demo.showBanner=" + flags.showBanner.peek() + " demo.color=" + flags.color.peek()
                + " demo.title=" + flags.title.getValue() + " demo.maxItems=" + flags.maxItems.getValue();
    }
}
