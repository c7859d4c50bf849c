/*
 * Drives the example app end to end and prints what it sees: the values before and after the first
 * fetch, the same values through the dynamic API, the rows of FlagsListActivity, and the values
 * again after a wait during which the configuration file can be edited.
 */
package io.rollout.sdk.xaaf.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.rollout.sdk.xaaf.android.R;
import io.rollout.sdk.xaaf.android.Rox;
import io.rollout.sdk.xaaf.android.activities.FlagsListActivity;
import io.rollout.sdk.xaaf.android.client.RoxDynamicAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the example app (the README's start command); not named *Test, so `mvn test` skips it.
 * Needs the stand-in back end and -Drox.local.host=127.0.0.1:8557.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        System.out.println("before the fetch: " + ExampleApplication.values());
        // Waits up to 15 s for the title to move off its "Welcome" default, taken as the sign that
        // a fetched configuration arrived; on timeout it goes on and prints whatever it has.
        long deadline = System.currentTimeMillis() + 15000;
        while (ExampleApplication.flags.title.getValue().equals("Welcome") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        System.out.println("after the fetch: " + ExampleApplication.values());
        System.out.println("flags read by the app: showBanner " + ExampleApplication.flags.showBanner.isEnabled()
                + ", color " + ExampleApplication.flags.color.getValue());

        // Each lookup names the flag by its full name and passes the default used when there is no
        // value; demo.newFeature is not declared in DemoFlags.
        RoxDynamicAPI api = Rox.dynamicAPI();
        System.out.println("dynamic API: demo.showBanner " + api.isEnabled("demo.showBanner", false)
                + ", demo.color " + api.value("demo.color", "red")
                + ", demo.title " + api.getString("demo.title", "none")
                + ", demo.maxItems " + api.getInt("demo.maxItems", 0)
                + ", demo.newFeature (not in the configuration) " + api.isEnabled("demo.newFeature", true));

        FlagsListActivity activity = Robolectric.buildActivity(FlagsListActivity.class).setup().get();
        // Idles the main looper so work the activity posted has run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.flagList);
        ListAdapter adapter = list.getAdapter();
        System.out.println("FlagsListActivity rows:");
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // View type 1 is a namespace header; every other row is a flag, printed as name,
            // subtext and value.
            if (adapter.getItemViewType(i) == 1) {
                System.out.println("  [" + text(row, R.id.textSeparator) + "]");
            } else {
                System.out.println("  " + text(row, R.id.flagListText) + "| " + text(row, R.id.flagListSubtext)
                        + " | " + text(row, R.id.flagValueButton));
            }
        }

        // The wait comes from the example.seconds system property, 30 by default.
        long seconds = Long.getLong("example.seconds", 30);
        System.out.println("waiting " + seconds + " s: edit stubs/configuration.json to see a push");
        Thread.sleep(seconds * 1000);
        System.out.println("at the end: " + ExampleApplication.values());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
