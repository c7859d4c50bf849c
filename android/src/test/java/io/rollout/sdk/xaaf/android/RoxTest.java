/*
 * Runs the Android SDK layer under Robolectric against an in-process HTTP server. up() clears the
 * Rox and Core static instances, starts the server on a free loopback port and points the SDK at
 * it through the rox.local.host system property. The server answers the configuration API path
 * with the current doc and every other path with 404. setup() writes the key and environment as
 * manifest meta-data, starts the SDK with a handler that counts non-failed fetches, and registers
 * Demo. Fetches complete on other threads, so tests block in until() on that counter before they
 * assert flag values.
 */
package io.rollout.sdk.xaaf.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import io.rollout.sdk.xaaf.android.activities.*;
import io.rollout.sdk.xaaf.android.client.RoxOptions;
import io.rollout.sdk.xaaf.android.reporting.AndroidDeviceProperties;
import io.rollout.sdk.xaaf.client.*;
import io.rollout.sdk.xaaf.configuration.RoxContainer;
import io.rollout.sdk.xaaf.flags.*;
import io.rollout.sdk.xaaf.properties.CustomProperty;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Read by ApplicationBuildConfig as the test app's BuildConfig. */
class BuildConfig {
    /**
     * Null unless a test sets it; up() clears it, so only the embedded-configuration test offers a
     * Base64 document here.
     */
    public static String ROX_EMBEDDED_CONFIGURATION;
}

@RunWith(RobolectricTestRunner.class)
public class RoxTest {
    /**
     * Registered under "demo", so its flags are named demo.showBanner and demo.color; showBanner
     * turns on only when a fetched experiment's condition holds, and the flag list offers "blue"
     * as the first choice for color.
     */
    public static class Demo implements RoxContainer {
        public RoxFlag showBanner = new RoxFlag(false);
        public RoxVariant color = new RoxVariant("red", new String[]{"blue"});
    }

    /**
     * Registered under the empty namespace, which the flag list shows under the "Default
     * Namespace" header.
     */
    public static class Top implements RoxContainer {
        public RoxFlag top = new RoxFlag(true);
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Appended on the server's handler thread and read on the test thread, hence a copy-on-write
     * list.
     */
    final List<String> hits = new CopyOnWriteArrayList<>();
    /**
     * Incremented in the fetch handler, off the test thread; until() polls it.
     */
    final AtomicInteger fetched = new AtomicInteger();
    final Demo demo = new Demo();
    /**
     * Written by tests and read once per request on the server thread; null makes the
     * configuration path answer 404 as well.
     */
    volatile String doc;
    HttpServer server;

    /**
     * Builds a configuration with one experiment that ties demo.showBanner to the given condition;
     * each double quote in the condition is backslash-escaped so it stays inside the JSON string
     * value.
     */
    static String doc(String condition) {
        return "{\"signed_date\":\"2026-12-01T10:00:00.000Z\",\"experiments\":[{\"id\":\"e1\",\"name\":\"Banner\",\"condition\":\""
                + condition.replace("\"", "\\\"") + "\",\"flags\":[\"demo.showBanner\"]}],\"targetGroups\":[],\"remoteVariables\":[]}";
    }

    @Before
    public void up() throws Exception {
        // Clears the static instances an earlier test left, so Rox.setup starts from nothing.
        Field f = Rox.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        f = Core.class.getDeclaredField("client");
        f.setAccessible(true);
        f.set(null, null);
        Core.reset();
        BuildConfig.ROX_EMBEDDED_CONFIGURATION = null;
        doc = doc("eq(property(\"plan\"), \"premium\")");
        // Port 0 lets the system pick a free port, which is read back below for the system
        // property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // doc is read once per request so the path check and the body use the same value.
            String p = x.getRequestURI().toString(), d = doc;
            hits.add(p);
            byte[] b = (d != null && p.startsWith("/api/device/get_configuration/") ? d : "").getBytes();
            // A non-empty body goes out as 200 with its exact length; otherwise the server answers
            // 404 with length -1, which tells HttpServer there is no body, so the zero-byte write
            // adds nothing.
            x.sendResponseHeaders(b.length > 0 ? 200 : 404, b.length > 0 ? b.length : -1);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        // With the LOCAL environment that meta() sets, the SDK sends its requests to this host, as
        // the hits asserted in the first test show.
        System.setProperty("rox.local.host", "127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void down() {
        server.stop(0);
    }

    /**
     * Replaces the app's manifest meta-data through the Robolectric package-manager shadow; a null
     * key removes the meta-data entirely instead of writing an empty bundle.
     */
    void meta(String key, String environment) {
        Bundle b = key == null ? null : new Bundle();
        if (b != null) {
            b.putString("rox.apiKey", key);
            b.putString("rox.environment", environment);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = b;
    }

    /**
     * The handler skips ErrorFetchedFailed results, so fetched counts only fetches that did not
     * fail; with the default doc, plan "premium" makes the experiment's condition true once a
     * fetch lands.
     */
    void setup(Freeze freeze) {
        meta("k1", "LOCAL");
        Rox.setup(app, new RoxOptions.Builder().withFreeze(freeze).withConfigurationFetchedHandler(r -> {
            if (r.getFetcherStatus() != FetcherStatus.ErrorFetchedFailed) fetched.incrementAndGet();
        }).build());
        Rox.register("demo", demo);
        Rox.setCustomStringProperty("plan", "premium");
    }

    /**
     * Polls every 10 ms for up to 10 s; past the deadline the assertion fails the test with "timed
     * out".
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void setupReadsMetaDataRegistersDevicePropertiesAndFetches() throws Exception {
        setup(null);
        until(() -> fetched.get() == 1);
        assertTrue(demo.showBanner.isEnabled());
        // This server answers the cdn path with 404, so the configuration can only come from the
        // get_configuration request asserted next.
        assertTrue(hits.stream().anyMatch(h -> h.startsWith("/cdn/k1/")));
        assertTrue(hits.stream().anyMatch(h -> h.startsWith("/api/device/get_configuration/k1/")));
        Map<String, CustomProperty> p = Core.getCustomPropertiesRepository().getAllProperties();
        // rox.platform has a fixed "Android" value; for the other device properties only their
        // presence is checked.
        assertEquals("Android", p.get("rox.platform").getValue(null));
        for (String n : new String[]{"os_version", "app_release", "distinct_id", "internal.distinct_id", "language", "screen_height", "screen_width"}) {
            assertTrue(n, p.containsKey("rox." + n));
        }
    }

    @Test
    public void withoutKeySetupStaysInertAndSettingsBranches() {
        meta(null, null); // no meta-data at all
        // With no meta-data and no key argument, setup starts no client: flags and overrides stay
        // null and no request reaches the server, as the empty hits list at the end shows.
        Rox.setup(app);
        assertNull(Rox.getFlags());
        assertNull(Rox.getOverrides());
        Rox.reset(); // re-adds the core properties only: there are no device properties
        assertTrue(Core.getCustomPropertiesRepository().getAllProperties().containsKey("rox.now"));
        FlagsListActivity list = Robolectric.buildActivity(FlagsListActivity.class).setup().get();
        ((SearchView) list.findViewById(R.id.searchView)).setQuery("demo", false); // no client: nothing to list
        list.resetAll(null);
        // A key passed as the argument is used as is; with no meta-data the environment falls back
        // to PRODUCTION.
        AndroidSettings s = new AndroidSettings(app, "arg");
        assertEquals("arg", s.getRoxKey());
        assertEquals(Environment.PRODUCTION, s.getRolloutEnvironment());
        // With meta-data present and a null key argument, both the key and the environment come
        // from the meta-data; "LOCAL" maps to ANDROID_LOCAL.
        meta("k1", "LOCAL");
        s = new AndroidSettings(app, null);
        assertEquals("k1", s.getRoxKey());
        assertEquals(Environment.ANDROID_LOCAL, s.getRolloutEnvironment());
        assertEquals(app.getFilesDir() + "/io.rollout.sdk.xaaf.android", s.getWritableCachePath());
        // Platform and version given in the options replace the defaults in the device query
        // parts, next to the given key.
        Map<String, String> d = new AndroidDeviceProperties("k", app,
                new RoxOptions.Builder().withPlatform("TV").withVersion("2.1").build()).getQueryStringParts();
        assertEquals("TV", d.get("platform"));
        assertEquals("2.1", d.get("app_release"));
        assertEquals("k", d.get("app_key"));
        assertTrue(hits.isEmpty());
    }

    @Test
    public void embeddedConfigurationAppliesWhenNetworkHasNone() throws Exception {
        // With doc null the configuration API answers 404 too, so only the embedded document,
        // whose condition is simply true, can enable the banner.
        doc = null;
        BuildConfig.ROX_EMBEDDED_CONFIGURATION = Base64.getEncoder().encodeToString(doc("true").getBytes());
        setup(null);
        until(() -> fetched.get() == 1);
        assertTrue(demo.showBanner.isEnabled());
    }

    /**
     * Walks the adapter from position 0 to the first item equal to name (header rows hold their
     * header text, flag rows their flag name) and builds that row's view.
     */
    View row(ListView l, String name) {
        int i = 0;
        while (!name.equals(l.getAdapter().getItem(i))) i++;
        return l.getAdapter().getView(i, null, l);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the value dialog of the named flag, clicks the choice at position item and returns
     * every choice the dialog listed.
     */
    CharSequence[] pick(ListView l, String name, int item) {
        row(l, name).findViewById(R.id.flagValueButton).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(item);
        return shadowOf(d).getItems();
    }

    @Test
    public void flagsListGroupsFiltersOverridesAndResets() throws Exception {
        setup(null);
        Rox.register("", new Top());
        until(() -> fetched.get() == 1);
        FlagsListActivity a = Robolectric.buildActivity(FlagsListActivity.class).setup().get();
        ListView l = a.findViewById(R.id.flagList);
        SearchView search = a.findViewById(R.id.searchView);
        // Unfiltered, the list holds five rows: the three flags plus namespace headers.
        assertEquals(5, l.getCount());
        search.setQuery("demo", false);
        // "demo" finds no row, while "TOP" still finds the top flag together with its header, so
        // the filter ignores case.
        assertEquals(0, l.getCount());
        search.setQuery("TOP", false);
        assertEquals(2, l.getCount());
        assertEquals("Default Namespace", l.getAdapter().getItem(0));
        search.setQuery("", false);
        View r = row(l, "demo.showBanner");
        assertEquals("Show Banner ", text(r, R.id.flagListText));
        assertEquals("true", text(r, R.id.flagValueButton));
        // Item 0 ("false") overrides the experiment's true; the row then shows the override and,
        // under it, the original value.
        assertArrayEquals(new CharSequence[]{"false", "true", "Reset"}, pick(l, "demo.showBanner", 0));
        r = row(l, "demo.showBanner");
        assertEquals("false", text(r, R.id.flagValueButton));
        assertEquals("Overriding original value: true", text(r, R.id.flagListSubtext));
        assertFalse(demo.showBanner.isEnabled());
        // For the variant, item 0 is "blue".
        pick(l, "demo.color", 0);
        assertEquals("blue", demo.color.getValue());
        // Item 2 is Reset: the override goes away and the experiment's value returns.
        pick(l, "demo.showBanner", 2);
        assertTrue(demo.showBanner.isEnabled());
        // The PopupMenu only supplies a Menu for the options menu to fill; running resetAll clears
        // the color override as well.
        Menu m = new PopupMenu(a, l).getMenu();
        a.onCreateOptionsMenu(m);
        assertTrue(m.performIdentifierAction(R.id.resetAll, 0));
        assertEquals("red", demo.color.getValue());
        assertEquals("red", text(row(l, "demo.color"), R.id.flagValueButton));
        until(() -> fetched.get() == 2); // the foreground fetch the activity started
    }

    @Test
    public void foregroundPairsTargetGroupFromClipboard() throws Exception {
        // Only devices linked to target group "yes" match, so the banner stays off until the
        // pairing below accepts that token.
        doc = doc("isInTargetGroup(\"yes\")");
        setup(null);
        until(() -> fetched.get() == 1);
        assertFalse(demo.showBanner.isEnabled());
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        for (String token : new String[]{"yes", "no"}) {
            // The clipboard carries a pairing text: the prefix followed by Base64 JSON holding the
            // group name and token.
            cm.setPrimaryClip(ClipData.newPlainText("", "Rollout_tgPairingId=" + Base64.getEncoder().encodeToString(
                    ("{\"name\":\"Beta\",\"token\":\"" + token + "\"}").getBytes())));
            // Starting an activity brings the app to the foreground, which reads the pairing text,
            // empties the clipboard and launches TargetGroupDialogActivity with it.
            ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
            assertEquals("", cm.getPrimaryClip().getItemAt(0).getText().toString());
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(TargetGroupDialogActivity.class.getName(), i.getComponent().getClassName());
            ActivityController<TargetGroupDialogActivity> dc = Robolectric.buildActivity(TargetGroupDialogActivity.class, i).setup();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Beta Target Group", shadowOf(d).getTitle().toString());
            // The "yes" pairing is accepted and the "no" pairing declined; idling the main looper
            // lets the click run and the dialog activity finish.
            d.getButton(token.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(dc.get().isFinishing());
            // Stopping both activities sends the app back to the background, so the next loop's
            // activity start is a new foreground event.
            dc.stop();
            c.stop();
        }
        assertTrue(demo.showBanner.isEnabled());
        // The declined token left no stored link.
        assertFalse(Core.getInstance().getClient().getTargetGroupLinkArchiver().hasTargetGroupLink("no"));
        until(() -> fetched.get() == 3);
    }

    @Test
    public void testDeviceDialogShowsOutcome() {
        // The dialog's title follows the isEnabled extra, and on failure the error extra becomes
        // its message; the same Intent is reused with its extras overwritten.
        Intent i = new Intent(app, TestDeviceDialogActivity.class).putExtra("isEnabled", true);
        Robolectric.buildActivity(TestDeviceDialogActivity.class, i).setup();
        assertEquals("Device Paired Successfully", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Robolectric.buildActivity(TestDeviceDialogActivity.class, i.putExtra("isEnabled", false).putExtra("error", "bad")).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pairing Error", shadowOf(d).getTitle().toString());
        assertEquals("bad", shadowOf(d).getMessage().toString());
    }

    @Test
    public void foregroundUnfreezesUntilForegroundFlagsAndFetchesAgain() throws Exception {
        // UntilForeground keeps flag values fixed after the first fetch, so changing plan to basic
        // has no effect yet.
        setup(Freeze.UntilForeground);
        until(() -> fetched.get() == 1);
        assertTrue(demo.showBanner.isEnabled());
        Rox.setCustomStringProperty("plan", "basic");
        assertTrue(demo.showBanner.isEnabled());
        // The first activity start is a foreground event: values unfreeze, showBanner re-evaluates
        // to false under plan basic, and another fetch follows.
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(demo.showBanner.isEnabled());
        until(() -> fetched.get() == 2);
    }
}
