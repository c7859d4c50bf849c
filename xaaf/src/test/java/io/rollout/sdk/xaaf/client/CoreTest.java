/*
 * Runs Core's global setup, fetch, reporting and reset flows end to end against a MockWebServer
 * whose dispatcher answers by path prefix from routes and records every request in reqs.
 * Core.setup gets results::add as its handler, so each fetch outcome lands in a blocking queue
 * that check consumes in order, one result per outcome. Settings S lets only the most recent setup
 * reach the server; senders left over from earlier setups are pointed at a closed port. Tests
 * cover CDN-then-API fallback, stored and embedded configurations, error classification, state and
 * impression posting, push updates with throttling, reset, self-managed and Roxy endpoints,
 * Response equality, the newer-configuration comparator and state parameters.
 */
package io.rollout.sdk.xaaf.client;

import static io.rollout.sdk.xaaf.client.FetcherError.*;
import static io.rollout.sdk.xaaf.client.FetcherStatus.*;
import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;

import io.rollout.sdk.xaaf.configuration.*;
import io.rollout.sdk.xaaf.events.Pubsub;
import io.rollout.sdk.xaaf.experiments.TargetGroupLinkArchiver;
import io.rollout.sdk.xaaf.flags.FeatureFlagsRepository;
import io.rollout.sdk.xaaf.flags.RoxFlag;
import io.rollout.sdk.xaaf.io.ObjectsArchive;
import io.rollout.sdk.xaaf.networking.NotificationListener;
import io.rollout.sdk.xaaf.networking.Response;
import io.rollout.sdk.xaaf.networking.URLBuilder;
import io.rollout.sdk.xaaf.properties.CustomPropertiesRepository;
import io.rollout.sdk.xaaf.properties.CustomProperty;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.sdk.xaaf.remoteconfiguration.types.RoxConfigurationString;
import io.rollout.sdk.xaaf.reporting.DeviceProperties;
import io.rollout.sdk.xaaf.utils.MD5Generator;
import io.rollout.sdk.xaaf.utils.StringUtils;
import java.io.File;
import java.net.URL;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class CoreTest {
    /**
     * The four signed dates ascend, D0 < D1 < D2 < D3, which the stored-versus-embedded choices
     * depend on.
     */
    static final String K = "key1", API = "/api/device/get_configuration", D0 = "2025-01-01T00:00:00.000Z",
            D1 = "2026-01-01T00:00:00.000Z", D2 = "2026-02-01T00:00:00.000Z", D3 = "2026-03-01T00:00:00.000Z";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Not a rule, because the dispatcher must be installed before start in up.
     */
    MockWebServer server = new MockWebServer();
    /**
     * Concurrent collections, because the dispatcher runs on server threads while the test thread
     * reads and changes them.
     */
    final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    final List<RecordedRequest> reqs = new CopyOnWriteArrayList<>();
    final BlockingQueue<FetcherResults> results = new LinkedBlockingQueue<>();
    S settings;

    public static class C implements RoxContainer {
        RoxFlag f = new RoxFlag(false);
        RoxConfigurationString t = new RoxConfigurationString("d");
    }

    /** Only the live test's settings reach this test's server; earlier setups' senders get a closed port. */
    static class S implements Settings {
        /**
         * Volatile, since the test thread writes it and fetch threads read it.
         */
        static volatile S live;
        static final IEnvironment DEAD = new SelfManagedEnvironment(new SelfManagedOptions("http://127.0.0.1:1", "http://127.0.0.1:1"));
        IEnvironment env = Environment.LOCAL;
        boolean noCache;
        final String path;
        S(String path) { this.path = path; }
        /**
         * Compared by identity, so a settings object from an earlier setup reaches only DEAD.
         */
        public IEnvironment getRolloutEnvironment() { return this == live ? env : DEAD; }
        public boolean isCachingDisabled() { return noCache; }
        /**
         * Periodic fetching is off, so request counts come from setup and explicit fetches.
         */
        public boolean shouldPerformPeriodicFetch() { return false; }
        public String getRoxKey() { return K; }
        public String getWritableCachePath() { return path; }
    }

    /**
     * Query parts and all properties share one map; the cache-URL parts are empty. getDistinctId's
     * dev1 is checked in impressions.
     */
    static DeviceProperties dp() {
        Map<String, String> m = new HashMap<>(Map.of("platform", "Java", "app_key", K, "lib_version", "1.0", "api_version", "2"));
        return new DeviceProperties() {
            public Map<String, String> getAllProperties() { return m; }
            public Map<String, String> getQueryStringParts() { return m; }
            public Map<String, String> getQueryStringPartsForCacheURL() { return new HashMap<>(); }
            public String getDistinctId() { return "dev1"; }
            public String getLibVersion() { return "1.0"; }
            public String getApiVersion() { return "2"; }
            public String getRolloutKey() { return K; }
            public String getOriginalPlatform() { return "Java"; }
        };
    }

    @Before
    public void up() throws Exception {
        // Global Core state is cleared before each test so registrations and properties do not
        // carry over.
        Core.reset();
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest r) {
                reqs.add(r);
                // The first key that prefixes the path wins, and map order is not fixed, so no
                // route key should prefix another's paths.
                for (Map.Entry<String, MockResponse> e : routes.entrySet())
                    if (r.getPath().startsWith(e.getKey())) return e.getValue();
                // Anything unrouted is a 404, which a CDN fetch treats as a miss.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("rox.local.host", "127.0.0.1:" + server.getPort());
        settings = new S(tmp.newFolder().getPath());
    }

    @After
    public void down() throws Exception {
        // Clearing live sends every remaining S instance to DEAD before the server stops.
        S.live = null;
        server.shutdown();
    }

    /** A configuration whose experiments each name one flag: "flag=condition". */
    static String conf(String date, String... exps) {
        // Each "flag=condition" is split at =, and the flag name serves as both id and flag, e.g.
        // demo.f=true gives {"id":"demo.f","condition":"true","flags":["demo.f"]}; conditions must
        // hold no quotes or =.
        String x = Arrays.stream(exps).map(s -> s.split("=")).map(p -> "{\"id\":\"" + p[0] + "\",\"condition\":\"" + p[1]
                + "\",\"flags\":[\"" + p[0] + "\"]}").collect(Collectors.joining(","));
        // The remote variable demo.t always has the quoted string x as its condition, so every
        // accepted configuration sets c.t to x.
        return "{\"signed_date\":\"" + date + "\",\"experiments\":[" + x
                + "],\"targetGroups\":[],\"remoteVariables\":[{\"name\":\"demo.t\",\"condition\":\"\\\"x\\\"\"}]}";
    }

    static MockResponse ok(String body) { return new MockResponse().setBody(body); }

    static MockResponse code(int c) { return new MockResponse().setResponseCode(c); }

    void setup(URL roxy, CachedConfigurationLoader embedded) {
        // live is set before setup so setup's own requests reach this server.
        S.live = settings;
        Core.setup(settings, new OptionsBase(results::add, null, roxy, null) {}, dp(),
                new TargetGroupLinkArchiver(new ObjectsArchive("tg", settings.path)), embedded);
    }

    void check(FetcherStatus s, FetcherError e, String date, boolean changed) throws Exception {
        // Waits up to ten seconds; a null date means no creation date is expected.
        FetcherResults r = results.poll(10, SECONDS);
        assertNotNull(r);
        assertEquals(s, r.getFetcherStatus());
        assertEquals(e, r.getErrorDetails());
        assertEquals(date == null ? null : StringUtils.utcStringToDate(date), r.getCreationDate());
        assertEquals(changed, r.hasChanges());
    }

    List<RecordedRequest> matching(String re) {
        // Matches "METHOD path" without the query string, e.g. "GET /cdn/key1/<buid>".
        return reqs.stream().filter(r -> (r.getMethod() + " " + r.getRequestUrl().encodedPath()).matches(re))
                .collect(Collectors.toList());
    }

    List<RecordedRequest> await(String re, int n) throws InterruptedException {
        // Polls every 20 ms for up to ten seconds and returns what matched even if fewer than n,
        // so a caller's get fails rather than hangs.
        long end = System.currentTimeMillis() + 10000;
        while (matching(re).size() < n && System.currentTimeMillis() < end) Thread.sleep(20);
        return matching(re);
    }

    EmbeddedCacheConfiguration embedded(String conf) {
        // Written to CacheConfiguration.filePath in the settings folder, where the stored network
        // configuration is kept too.
        return new EmbeddedCacheConfiguration(conf.getBytes(), new ObjectsArchive(CacheConfiguration.filePath, settings.path));
    }

    @Test
    public void setupTriesCacheThenApiAndFetchAgainReportsNoChange() throws Exception {
        C c = new C();
        Core.register("demo", c);
        // A 403 from the CDN counts as a miss, so the API is asked next, as the request order
        // below shows.
        routes.put("/cdn", code(403));
        routes.put(API, ok(conf(D1, "demo.f=true")));
        setup(null, null);
        check(AppliedFromNetwork, null, D1, true);
        assertTrue(c.f.isEnabled());
        assertEquals("x", c.t.getValue());
        // The BUID is recomputed from the same device properties and settings to match the path
        // segment.
        String buid = new BUID(dp(), settings).toString(), fetches = "GET /(cdn|api/device/get_).*";
        assertEquals(Arrays.asList("/cdn/key1/" + buid, API + "/key1/" + buid),
                matching(fetches).stream().map(r -> r.getRequestUrl().encodedPath()).collect(Collectors.toList()));
        assertEquals(buid, matching(fetches).get(1).getRequestUrl().queryParameter("buid"));

        // A body of {"result":404} is also a miss; the API returns the same D1, so hasChanges is
        // false.
        routes.put("/cdn", ok("{\"result\":404}"));
        Core.fetch();
        check(AppliedFromNetwork, null, D1, false);
        routes.put("/cdn", code(500)); // not a miss: no API call
        Core.fetch();
        check(ErrorFetchedFailed, NetworkError, null, false);
        // A CDN answer is applied without an API call; D2 has no experiments, so f turns off.
        routes.put("/cdn", ok(conf(D2)));
        Core.fetch();
        check(AppliedFromNetwork, null, D2, true);
        assertFalse(c.f.isEnabled());
        // 6 = 2 from setup + 2 from the miss fetch + 1 for the 500 + 1 for the D2 CDN hit.
        assertEquals(6, matching(fetches).size());
    }

    @Test
    public void storedConfigurationIsAppliedAtNextSetupUnlessEmbeddedIsNewer() throws Exception {
        routes.put(API, ok(conf(D1, "demo.f=true")));
        setup(null, null);
        check(AppliedFromNetwork, null, D1, true);
        routes.put(API, code(500));
        C c = new C();
        Core.register("demo", c);
        // Each setup yields two results: the stored configuration first, then the network outcome.
        setup(null, null);
        check(AppliedFromLocalStorage, null, D1, false);
        check(ErrorFetchedFailed, NetworkError, null, false);
        assertTrue(c.f.isEnabled());

        // Embedded D3 is newer than stored D1, so it wins; it has no experiments, so f turns off.
        setup(null, embedded(conf(D3)));
        check(AppliedFromEmbedded, null, D3, false);
        check(ErrorFetchedFailed, NetworkError, null, false);
        assertFalse(c.f.isEnabled());
        // Embedded D0 is older, so stored D1 is applied.
        setup(null, embedded(conf(D0)));
        check(AppliedFromLocalStorage, null, D1, false);
        check(ErrorFetchedFailed, NetworkError, null, false);

        settings = new S(tmp.newFolder().getPath());
        // With caching off, the network answer is applied directly, the embedded D3 is not
        // reported and no file is written.
        settings.noCache = true;
        routes.put(API, ok(conf(D2)));
        setup(null, embedded(conf(D3)));
        check(AppliedFromNetwork, null, D2, true);
        assertFalse(new File(settings.path, CacheConfiguration.filePath).exists());
    }

    @Test
    public void fetchErrorsReachTheHandlerAndFlagsKeepTheirValues() throws Exception {
        C c = new C();
        Core.register("demo", c);
        routes.put(API, ok(conf(D1, "demo.f=true")));
        setup(null, null);
        check(AppliedFromNetwork, null, D1, true);
        // A 500 is a network error; malformed JSON and an unparseable signed_date are corrupted
        // JSON; a number where an experiment object belongs is Unknown.
        Object[][] cases = {{code(500), NetworkError}, {ok("{oops"), CorruptedJson}, {ok(conf("yesterday")), CorruptedJson},
                {ok(conf(D2).replace("\"experiments\":[]", "\"experiments\":[1]")), Unknown}};
        for (Object[] k : cases) {
            routes.put(API, (MockResponse) k[0]);
            Core.fetch();
            check(ErrorFetchedFailed, (FetcherError) k[1], null, false);
        }
        // Port 1 refuses connections, giving another network error.
        System.setProperty("rox.local.host", "127.0.0.1:1");
        Core.fetch();
        check(ErrorFetchedFailed, NetworkError, null, false);
        // Failed fetches leave the values from D1 in place.
        assertTrue(c.f.isEnabled());
        assertEquals("x", c.t.getValue());
    }

    @Test
    public void stateIsSentOnceAfterRegistrationsAndImpressionsArePosted() throws Exception {
        // rox.internal.analytics turns impression reporting on.
        routes.put(API, ok(conf(D1, "rox.internal.analytics=true", "demo.f=true")));
        routes.put("/analytics", new MockResponse());
        setup(null, null);
        check(AppliedFromNetwork, null, D1, true);
        long t0 = System.currentTimeMillis();
        C c = new C();
        Core.register("demo", c);
        Core.setCustomStringProperty("p", "v");
        Core.setCustomIntegerProperty("n", 1);
        assertTrue(c.f.isEnabled());

        String post = "POST /api/device/update_state_store/key1/.*";
        RecordedRequest r = await(post, 2).get(1); // the first is setup's own send
        // The second post comes no sooner than 2.9 s after the registrations began, so the send
        // waits after changes.
        assertTrue(System.currentTimeMillis() - t0 >= 2900);
        // The body is form-encoded; prefixing a dummy URL lets HttpUrl parse it.
        HttpUrl form = HttpUrl.get("http://h/?" + r.getBody().readUtf8());
        String md5 = form.queryParameter("state_md5");
        assertTrue(r.getPath().endsWith("/key1/" + md5));
        assertTrue(form.queryParameter("feature_flags").contains("\"demo.f\""));
        assertTrue(form.queryParameter("custom_properties").contains("\"rox.now\""));
        // The state for this md5 is fetched once; together with the counts below this means one
        // GET per post.
        assertEquals(1, matching("GET /state/key1/" + md5).size());

        JSONObject report = new JSONObject(await("POST /analytics/impression/key1", 1).get(0).getBody().readUtf8());
        assertEquals(K, report.get("rolloutKey"));
        JSONObject event = report.getJSONArray("events").getJSONObject(0);
        assertEquals("demo.f", event.get("flag"));
        assertEquals("true", event.get("value"));
        assertEquals("dev1", event.get("distinctId"));
        assertEquals(2, matching("GET /state/.*").size());
        assertEquals(2, matching(post).size());
    }

    @Test
    public void pushChangedEventFetchesAgainAndThrottleSkipsFetches() throws Exception {
        routes.put(API, ok(conf(D1, "rox.internal.push_updates=true", "rox.internal.throttle_in_seconds=60")));
        // The changed event arrives after a 1 s delay, and about 1025 bytes at 50 bytes per 100 ms
        // keep the stream open for roughly two more seconds.
        routes.put("/push", ok("event: changed\ndata: {}\n\n" + ":\n".repeat(500)).setHeader("Content-Type", "text/event-stream")
                .setBodyDelay(1, SECONDS).throttleBody(50, 100, MILLISECONDS));
        setup(null, null);
        check(AppliedFromNetwork, null, D1, true);
        Client client = Core.getInstance().getClient();
        NotificationListener listener = client.notificationListener;
        assertNotNull(listener);
        client.fetchConfiguration(false); // the first throttled fetch goes through
        check(AppliedFromNetwork, null, D1, false);
        // A second fetch inside the 60 s window yields no result.
        client.fetchConfiguration(false);
        assertNull(results.poll());
        // The route changes before the delayed event arrives, so the push-triggered fetch receives
        // D2.
        routes.put(API, ok(conf(D2, "rox.internal.throttle_in_seconds=60", "rox.internal.throttle_in_push=true")));
        check(AppliedFromNetwork, null, D2, true); // fetched on the push event despite the window
        assertEquals(1, matching("GET /push/key1").size());
        // D2 has no push_updates experiment, so the listener is closed and dropped.
        assertTrue(listener.isConnectionClosed());
        assertNull(client.notificationListener);
        // With throttle_in_push now on, even this fetch is skipped within the window.
        client.fetchConfiguration(true);
        assertNull(results.poll());
        // 3 = setup + the first throttled fetch + the push-triggered fetch.
        assertEquals(3, matching("GET " + API + "/.*").size());
    }

    @Test
    public void resetClearsContainersAndPropertiesAndCorePropertiesComeBack() throws Exception {
        setup(null, null);
        // No route is set, so setup reports a network error.
        check(ErrorFetchedFailed, NetworkError, null, false);
        Core.register("demo", new C());
        Core.setCustomStringProperty("p", "v");
        try {
            Core.register("demo", new C());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        Core.reset();
        Client client = Core.getInstance().getClient();
        assertTrue(client.getFlags(null).isEmpty());
        assertTrue(client.getRemoteConfigurations(null).isEmpty());
        CustomPropertiesRepository properties = Core.getCustomPropertiesRepository();
        assertTrue(properties.getAllProperties().isEmpty());
        Core.register("demo", new C());
        // After reset only rox.now comes back, a DOUBLE holding current milliseconds within five
        // seconds.
        Core.addCoreCustomProperties();
        assertEquals(Collections.singleton("rox.now"), properties.getAllProperties().keySet());
        CustomProperty now = properties.getCustomPropertyByName("rox.now");
        assertEquals(CustomProperty.Type.DOUBLE, now.getType());
        assertEquals(System.currentTimeMillis(), (Double) now.getValue(null), 5000);
    }

    @Test
    public void selfManagedAndRoxyFetchStraightFromTheirServers() throws Exception {
        String sm = server.url("/sm").toString();
        settings.env = new SelfManagedEnvironment(new SelfManagedOptions(sm, sm));
        // A self-managed environment fetches straight from its own server, with no CDN or state
        // GETs.
        routes.put("/sm/device/get_configuration/key1/", ok(conf(D1)));
        setup(null, null);
        check(AppliedFromNetwork, null, D1, true);
        assertEquals(1, await("POST /sm/device/update_state_store/key1/.*", 1).size());
        assertTrue(matching("GET /(cdn|state)/.*").isEmpty());

        settings = new S(tmp.newFolder().getPath());
        C c = new C();
        Core.register("demo", c);
        routes.put("/roxy/device/request_configuration", ok(conf(D2, "demo.f=true")));
        setup(server.url("/roxy").url(), null);
        check(AppliedFromNetwork, null, D2, true);
        assertTrue(c.f.isEnabled());
        routes.put("/roxy/device/request_configuration", code(404));
        // get waits for the setup to finish before the queue is checked.
        Core.getInstance().getClient().setup(false).get();
        assertNull(results.poll()); // a Roxy miss is only logged
        assertEquals(2, matching("GET /roxy/.*").size());
        assertTrue(matching("GET /(cdn|api)/.*").isEmpty());
    }

    @Test
    public void responseEqualityAndComparatorChoosingTheNewer() {
        byte[] a = "{}".getBytes();
        // Equality compares status code and body bytes and ignores headers.
        assertEquals(new Response(200, Map.of("h", List.of("1")), a), new Response(200, null, "{}".getBytes()));
        assertNotEquals(new Response(200, null, a), new Response(404, null, a));
        assertNotEquals(new Response(200, null, a), new Response(200, null, "[]".getBytes()));
        CachedConfigurationLoader d1 = embedded(conf(D1)), d2 = embedded(conf(D2)), bad = embedded("{}"),
                none = new DisabledCacheConfiguration();
        // The later signed date wins in either argument order.
        assertSame(d2, new ConfigurationComparator(d1, d2).getNewer());
        assertSame(d2, new ConfigurationComparator(d2, d1).getNewer());
        // An unreadable first candidate is returned as given.
        assertSame(bad, new ConfigurationComparator(bad, d2).getNewer());
        // A disabled or null loader loses to a real one on either side.
        assertSame(d1, new ConfigurationComparator(none, d1).getNewer());
        assertSame(d1, new ConfigurationComparator(d1, none).getNewer());
        assertSame(d1, new ConfigurationComparator(null, d1).getNewer());
    }

    Map<String, Object> state(String... namespaces) {
        // Fresh repositories let the parameters be computed with no Core or network involved.
        FeatureFlagsRepository flags = new FeatureFlagsRepository(new Pubsub<>());
        RemoteConfigurationRepository variables = new RemoteConfigurationRepository(new Pubsub<>());
        CustomPropertiesRepository properties = new CustomPropertiesRepository();
        Register register = new Register(flags, variables);
        for (String n : namespaces) {
            register.handleContainer(n, new C());
            // Each namespace adds a container and a string property named after the namespace.
            properties.addCustomProperty(new CustomProperty<>(n, CustomProperty.Type.STRING, "v"));
        }
        return new URLBuilder(settings, dp(), new BUID(dp(), settings), flags, variables, properties).prepareSendStateParameters();
    }

    @Test
    public void stateParametersAreSortedAndTheirMd5Stable() {
        Map<String, Object> p = state("zed", "demo");
        // Registration order does not change the parameters, so entries are sorted by name.
        assertEquals(p, state("demo", "zed"));
        assertNotEquals(p.get("state_md5"), state("demo").get("state_md5"));
        JSONArray flags = new JSONArray((String) p.get("feature_flags"));
        assertEquals("demo.f", flags.getJSONObject(0).get("name"));
        assertEquals("false", flags.getJSONObject(0).get("defaultValue"));
        // Variables sort as demo.t then zed.t, so index 1 is zed.t.
        assertEquals("zed.t", new JSONArray((String) p.get("remote_variables")).getJSONObject(1).get("name"));
        assertEquals("demo", new JSONArray((String) p.get("custom_properties")).getJSONObject(0).get("name"));
        // The md5 covers key, platform and the three JSON strings joined by |.
        assertEquals(MD5Generator.createMD5(String.join("|", K, "Java", (String) p.get("feature_flags"),
                (String) p.get("remote_variables"), (String) p.get("custom_properties"))), p.get("state_md5"));
    }
}
