package io.rollout.sdk.xaaf.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import io.rollout.sdk.xaaf.android.R;
import io.rollout.sdk.xaaf.client.Client;
import io.rollout.sdk.xaaf.client.Core;
import io.rollout.sdk.xaaf.flags.FeatureFlagsRepository;
import io.rollout.sdk.xaaf.flags.FeatureFlagsSetter;
import io.rollout.sdk.xaaf.logging.Logging;

import java.lang.reflect.Field;

/**
 * Screen that lists every feature flag and lets the user override or reset each one.
 */
public class FlagsListActivity extends Activity {
    private FlagsAdapter adapter;
    private FeatureFlagsRepository flagsRepository;
    private FeatureFlagsSetter flagsSetter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rox_flag_activity_menu, menu);
        return true;
    }

    /**
     * Clears every override in one step and then redraws, so the buttons go back to the original
     * values. Without an adapter there is nothing to reset.
     */
    public void resetAll(MenuItem item) {
        if (adapter == null) {
            return;
        }
        flagsSetter.getOverrides().clearOverrides();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flag_list_layout);

        ((SearchView) findViewById(R.id.searchView)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filters on each keystroke; if setup in onCreate failed, the adapter is still
                // null here and there is nothing to filter.
                if (adapter != null) {
                    adapter.filterAdapter(s);
                }
                return false;
            }
        });

        // Reads the repository and setter off the static client in Core through private fields;
        // any failure (for example, no client before setup) is logged and leaves the list with no
        // adapter.
        try {
            Field clientField = Core.class.getDeclaredField("client");
            clientField.setAccessible(true);
            Client client = (Client) clientField.get(null);
            clientField.setAccessible(false);

            Field f = Client.class.getDeclaredField("featureFlagsRepository");
            f.setAccessible(true);
            flagsRepository = (FeatureFlagsRepository) f.get(client);
            f.setAccessible(false);

            f = Client.class.getDeclaredField("featureFlagsSetter");
            f.setAccessible(true);
            flagsSetter = (FeatureFlagsSetter) f.get(client);
            f.setAccessible(false);

            adapter = new FlagsAdapter(this, flagsRepository, flagsSetter);
            ((ListView) findViewById(R.id.flagList)).setAdapter(adapter);
            ((ListView) findViewById(R.id.flagList)).setItemsCanFocus(true);
        }
        catch (Exception e) {
            Logging.getLogger().error("Failed to read the flags from the client", e);
        }
    }
}
