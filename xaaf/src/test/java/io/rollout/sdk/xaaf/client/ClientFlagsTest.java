/*
 * Exercises flag, variant, remote-variable, custom-property, dynamic-API, freeze, override and
 * internal-flag behaviour of a Client built directly on this test's own repositories instead of
 * through Core.setup. Each test starts from Core.reset(), registers container C under "demo" and
 * builds a Client whose fetcher reaches the MockWebServer through the rox.local.host property.
 * Configurations arrive through apply, which queues a 404 and then a JSON body and calls
 * fetchConfiguration. Impressions from reads collect in imps for later checks. Overrides and
 * target-group links are kept under the TemporaryFolder, so a client rebuilt with newClient in the
 * same test still sees them.
 */
package io.rollout.sdk.xaaf.client;

import static io.rollout.sdk.xaaf.flags.InternalFlags.InternalFlagNames.*;
import static io.rollout.sdk.xaaf.client.Freeze.*;
import static org.junit.Assert.*;

import io.rollout.sdk.xaaf.configuration.*;
import io.rollout.sdk.xaaf.context.Context;
import io.rollout.sdk.xaaf.events.Pubsub;
import io.rollout.sdk.xaaf.experiments.TargetGroupLinkArchiver;
import io.rollout.sdk.xaaf.flags.*;
import io.rollout.sdk.xaaf.io.ObjectsArchive;
import io.rollout.sdk.xaaf.networking.URLBuilder;
import io.rollout.sdk.xaaf.properties.roxx.PropertiesExtensions;
import io.rollout.sdk.xaaf.remoteconfiguration.*;
import io.rollout.sdk.xaaf.remoteconfiguration.types.*;
import io.rollout.sdk.xaaf.reporting.*;
import io.rollout.sdk.xaaf.roxx.Parser;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.function.Function;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.*;
import org.json.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ClientFlagsTest {
  /**
   * As a JUnit rule the server is started before each test and shut down after it, so getPort in
   * setUp is valid.
   */
  @Rule public MockWebServer web = new MockWebServer();
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * These two Pubsubs are shared by the repositories, the client and the freeze dispatchers, so a
   * freeze dispatched on one reaches entities registered through the others.
   */
  Pubsub<BaseVariant> vp = new Pubsub<>();
  Pubsub<RemoteConfigurationBase> rp = new Pubsub<>();
  FeatureFlagsRepository flags = new FeatureFlagsRepository(vp);
  RemoteConfigurationRepository rcs = new RemoteConfigurationRepository(rp);
  Register reg = new Register(flags, rcs);
  List<Impression> imps = new ArrayList<>();
  C c = new C();
  Client client;

  /**
   * Holds three flag-like fields (f, v, e) and four remote variables; registration test counts 3
   * and 4 from exactly these.
   */
  public static class C implements RoxContainer {
    RoxFlag f = new RoxFlag(false);
    RoxVariant v = new RoxVariant("A", new String[]{"B"});
    BaseEnumVariant<Freeze> e = new BaseEnumVariant<>(UntilForeground);
    RoxConfigurationString s = new RoxConfigurationString("d");
    RoxConfigurationInt i = new RoxConfigurationInt(1);
    RoxConfigurationDouble d = new RoxConfigurationDouble(1.5);
    RoxConfigurationBool b = new RoxConfigurationBool(false);
  }

  /**
   * Every call on the proxy returns f applied to the method name alone, ignoring arguments, so the
   * function must return a type matching each method's return type.
   */
  static <T> T stub(Class<T> c, Function<String, Object> f) {
    return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class[]{c}, (p, m, a) -> f.apply(m.getName())));
  }

  @Before
  public void setUp() {
    // Clears Core's global state, including the custom-properties repository newClient reads, so
    // properties set by one test do not leak into the next.
    Core.reset();
    System.setProperty("rox.local.host", "127.0.0.1:" + web.getPort());
    reg.handleContainer("demo", c);
    client = newClient();
  }

  // built as Core.setup builds it, on the test's repositories
  Client newClient() {
    // Methods whose names contain All or Parts (getAllProperties, getQueryStringParts and the
    // like) get a fresh empty map; every other method returns the string k.
    DeviceProperties dp = stub(DeviceProperties.class, n -> n.matches(".*(All|Parts).*") ? new HashMap<>() : "k");
    String path = tmp.getRoot().getPath();
    // A name ending in ment (getRolloutEnvironment) yields LOCAL, any other get method yields the
    // temp folder path, and the remaining boolean queries such as isCachingDisabled yield false.
    Settings s = stub(Settings.class, n -> n.endsWith("ment") ? Environment.LOCAL : n.startsWith("get") ? path : false);
    BUID b = new BUID(dp, s);
    // The fetcher gets a DisabledCacheConfiguration, and impressions go to imps::add; the link
    // archiver writes under the same temp folder, so links survive a rebuilt client.
    return new Client(dp, b, s, new ConfigurationFetcher(dp, b, new ConfigurationFactory(), new DisabledCacheConfiguration(),
        new OkHttpClient(), new ErrorReporter()), flags, Core.getCustomPropertiesRepository(), rcs, null,
        new TargetGroupLinkArchiver(new ObjectsArchive("links", path)), vp, rp, imps::add, null, null, null,
        new URLBuilder(s, dp, b, flags, rcs, Core.getCustomPropertiesRepository()));
  }

  // served as a cache miss (404) then the API answer
  void apply(JSONObject... items) {
    // A parseable signed_date is needed; CoreTest shows a malformed one is rejected as
    // CorruptedJson.
    JSONObject d = new JSONObject().put("signed_date", "2026-12-01T10:00:00.000Z");
    // All three arrays are always present, so apply() with no items yields an empty configuration
    // that removes earlier experiments.
    for (String k : new String[]{"experiments", "targetGroups", "remoteVariables"}) d.put(k, new JSONArray());
    // An item with flags is an experiment, one with name is a remote variable, anything else is a
    // target group; o("id","beta","false") therefore lands in targetGroups.
    for (JSONObject i : items)
      d.getJSONArray(i.has("flags") ? "experiments" : i.has("name") ? "remoteVariables" : "targetGroups").put(i);
    // Responses are served in queue order: the first request gets the 404, the second gets the
    // configuration.
    web.enqueue(new MockResponse().setResponseCode(404));
    web.enqueue(new MockResponse().setBody(d.toString()));
    client.fetchConfiguration(false);
    assertTrue(client.configuration().isPresent());
  }

  /**
   * Single quotes become double quotes so conditions can be written inside Java strings, e.g.
   * eq(1,'a') becomes eq(1,"a").
   */
  static JSONObject o(String k, String v, String cond) {
    return new JSONObject().put(k, v).put("condition", cond.replace('\'', '"'));
  }

  /**
   * The experiment id is e plus the first flag name, so ex("true","demo.f") has id edemo.f, as
   * checked later.
   */
  static JSONObject ex(String cond, String... fl) {
    return o("id", "e" + fl[0], cond).put("flags", Arrays.asList(fl));
  }

  /**
   * Throws if no impression has been recorded yet.
   */
  Impression last() {
    return imps.get(imps.size() - 1);
  }

  @Test public void registerNamesFieldsAndRefusesNullOrRepeatedNamespace() {
    assertSame(c.f, flags.getFeatureFlagByName("demo.f"));
    assertSame(c.v, flags.getFeatureFlagByName("demo.v"));
    // An enum variant is registered through its raw variant, not the wrapper.
    assertSame(c.e.getRawVariant(), flags.getFeatureFlagByName("demo.e"));
    assertSame(c.s, rcs.getRemoteVariableByName("demo.s"));
    assertEquals(3, flags.getAllFlags().size());
    assertEquals(4, rcs.getAllRemoteVariables().size());
    C bare = new C();
    // An empty namespace registers fields under their bare names, e.g. f rather than demo.f.
    reg.handleContainer("", bare);
    assertSame(bare.f, flags.getFeatureFlagByName("f"));
    assertThrows(IllegalArgumentException.class, () -> reg.handleContainer(null, new C()));
    // A failed repeat registration leaves the first container's entries in place, as the next
    // assertion shows.
    assertThrows(IllegalArgumentException.class, () -> reg.handleContainer("demo", new C()));
    assertSame(c.f, flags.getFeatureFlagByName("demo.f"));
  }

  @Test public void flagsAndVariantsFollowExperimentsAndTargetGroupsAndNotify() {
    assertFalse(c.f.isEnabled());
    // Reading a flag before any configuration still records an impression, one with no experiment.
    assertNull(last().getExperiment());
    apply(ex("eq(property('plan'),'premium')", "demo.f"),
        ex("ifThen(isInTargetGroup('beta'),'B',undefined)", "demo.v"),
        ex("ifThen(isInTargetGroup('adult'),'UntilLaunch','nope')", "demo.e"),
        o("id", "beta", "false"), o("id", "adult", "gte(property('age'),18)"));
    // plan is unset, so the eq condition is false until the property is set below.
    assertFalse(c.f.isEnabled());
    Core.setCustomStringProperty("plan", "premium");
    // Setting the property changes the result with no new fetch, so conditions are evaluated at
    // read time.
    assertTrue(c.f.isEnabled());
    assertEquals("demo.f", last().getValue().getName());
    assertEquals("true", last().getValue().getValue());
    assertEquals("edemo.f", last().getExperiment().getIdentifier());
    assertEquals("A", c.v.getValue());
    client.getTargetGroupLinkArchiver().addTargetGroupLink("beta");
    // A stored link makes isInTargetGroup('beta') true even though beta's own condition is false.
    assertEquals("B", c.v.getValue());
    // age is unset, so the condition yields nope, which is no Freeze value, and the default
    // UntilForeground stays.
    assertEquals(UntilForeground, c.e.getValue(null));
    Core.setCustomIntegerProperty("age", 20);
    assertEquals(UntilLaunch, c.e.getValue(null));
    // An empty configuration removes the experiments, so v returns to A and the impression has no
    // experiment.
    apply();
    assertEquals("A", c.v.getValue());
    assertNull(last().getExperiment());
  }

  @Test public void remoteVariablesConvertOrFallBackToDefault() {
    // String '42' converts to 42 and eq(1,1) to true for the boolean.
    apply(o("name", "demo.s", "'Hello'"), o("name", "demo.i", "'42'"), o("name", "demo.d", "2.5"), o("name", "demo.b", "eq(1,1)"));
    assertEquals("Hello", c.s.getValue());
    assertEquals(42, (int) c.i.getValue());
    assertEquals(2.5, c.d.getValue(), 0);
    assertTrue(c.b.getValue());
    // Each value either is undefined or fails to convert to its variable's type (2.5 for an int,
    // 'x' for a double, 'yes' for a boolean), so each falls back to its default.
    apply(o("name", "demo.s", "undefined"), o("name", "demo.i", "2.5"), o("name", "demo.d", "'x'"), o("name", "demo.b", "'yes'"));
    assertEquals("d", c.s.getValue());
    assertEquals(1, (int) c.i.getValue());
    assertEquals(1.5, c.d.getValue(), 0);
    assertFalse(c.b.getValue());
  }

  @Test public void customPropertiesOfAllTypesAreWhatPropertyReads() {
    Core.setCustomStringProperty("s", "a");
    // Computed properties receive the evaluation context; cs reads k from it and returns ctx.
    Core.setCustomComputedStringProperty("cs", x -> (String) x.get("k"));
    Core.setCustomSemverProperty("v", "1.2.3");
    Core.setCustomComputedSemverProperty("cv", x -> "2.0");
    Core.setCustomBooleanProperty("b", true);
    Core.setCustomComputedBooleanProperty("cb", x -> false);
    Core.setCustomIntegerProperty("i", 3);
    Core.setCustomComputedIntegerProperty("ci", x -> 4);
    Core.setCustomDoubleProperty("d", 1.5);
    Core.setCustomComputedDoubleProperty("cd", x -> 2.5);
    Parser p = new Parser();
    new PropertiesExtensions(p, Core.getCustomPropertiesRepository()).extend();
    Context x = new Context.Builder().from(new HashMap<>(Map.of("k", "ctx")));
    String[] names = "s cs v cv b cb i ci d cd".split(" ");
    Object[] want = {"a", "ctx", "1.2.3", "2.0", true, false, 3, 4, 1.5, 2.5};
    for (int j = 0; j < names.length; j++)
      assertEquals(names[j], want[j], p.evaluateExpression("property(\"" + names[j] + "\")", x));
    // An unknown property evaluates to null rather than failing.
    assertNull(p.evaluateExpression("property(\"none\")", x));
    assertEquals(true, p.evaluateExpression("semverGt(property(\"v\"), \"1.2\")", x));
    // Replacing a property is seen by the next evaluation with the same parser.
    Core.setCustomStringProperty("s", "b");
    assertEquals("b", p.evaluateExpression("property(\"s\")", x));
  }

  @Test public void dynamicApiCreatesRegistersAndEvaluatesByName() {
    // The provider supplies the concrete types DynamicAPI creates for names not yet registered.
    DynamicAPI api = new DynamicAPI(flags, rcs, new EntitiesProvider() {
      public BaseFlag createFlag(boolean d) { return new RoxFlag(d); }
      public BaseVariant createVariant(String d, String[] o) { return new RoxVariant(d, o); }
      public RemoteConfigurationBase<Boolean> createRemoteConfigurationBool(boolean d) { return new RoxConfigurationBool(d); }
      public RemoteConfigurationBase<Integer> createRemoteConfigurationInt(Integer d) { return new RoxConfigurationInt(d); }
      public RemoteConfigurationBase<Double> createRemoteConfigurationDouble(Double d) { return new RoxConfigurationDouble(d); }
      public RemoteConfigurationBase<String> createRemoteConfigurationString(String d) { return new RoxConfigurationString(d); }
    });
    // dyn.v checks that an unregistered flag reads as 'false' and then returns demo.v's value, A
    // by default.
    apply(ex("true", "dyn.f"), ex("ifThen(eq(flagValue('no'),'false'),flagValue('demo.v'),'bad')", "dyn.v"), o("name", "dyn.n", "'7'"));
    assertTrue(api.isEnabled("dyn.f", false, null));
    BaseVariant made = flags.getFeatureFlagByName("dyn.f");
    // The second call reuses the flag created by the first, as the identity check shows.
    assertTrue(api.isEnabled("dyn.f", false, null));
    assertSame(made, flags.getFeatureFlagByName("dyn.f"));
    assertEquals("A", api.value("dyn.v", "x", null));
    // Reading demo.v through flagValue inside another condition records no impression for demo.v.
    assertTrue(imps.stream().noneMatch(i -> "demo.v".equals(i.getValue().getName())));
    assertEquals(7, api.getInt("dyn.n", 0));
    assertEquals("s", api.getString("dyn.s", "s"));
    // demo.d already exists with default 1.5 and has no configuration, so 1.5 is returned, not 9.
    assertEquals(1.5, api.getDouble("demo.d", 9), 0);
    // dyn.f is a flag, so asking for a variant value under that name gives the passed default.
    assertEquals("z", api.value("dyn.f", "z", null));
    // dyn.s was just created as a string, so asking for an int under that name gives the passed
    // default.
    assertEquals(5, api.getInt("dyn.s", 5));
  }

  @Test public void frozenValuesHoldUntilUnfrozenAtTheirLevelOrAbove() {
    // demo's flags freeze at UntilLaunch and its remote variables at UntilForeground, a lower
    // level.
    new FlagFreezeDispatcher(vp, UntilLaunch).dispatch(client.getFlags("demo"));
    new RemoteConfigurationFreezeDispatcher(rp, UntilForeground).dispatch(client.getRemoteConfigurations("demo"));
    apply(ex("property('on')", "demo.f", "late.f"), o("name", "demo.s", "property('t')"));
    C late = new C();
    // late is registered after the dispatch, yet the later assertions show its flag freezes too.
    reg.handleContainer("late", late);
    Core.setCustomBooleanProperty("on", true);
    Core.setCustomStringProperty("t", "x");
    // These first reads fix the frozen values: true for the flags and x for the string.
    assertTrue(c.f.isEnabled());
    assertTrue(late.f.isEnabled());
    assertEquals("x", c.s.getValue());
    Core.setCustomBooleanProperty("on", false);
    Core.setCustomStringProperty("t", "y");
    // Unfreezing another namespace leaves demo frozen.
    client.unfreeze("other", UntilLaunch);
    // UntilForeground releases the string frozen at that level but not the flag frozen at
    // UntilLaunch.
    client.unfreeze("demo", UntilForeground);
    assertTrue(c.f.isEnabled());
    assertEquals("y", c.s.getValue());
    // Without a level the whole demo namespace is released, while late stays frozen.
    client.unfreeze("demo");
    assertFalse(c.f.isEnabled());
    assertTrue(late.f.isEnabled());
    // Without arguments every namespace is released.
    client.unfreeze();
    assertFalse(late.f.isEnabled());
  }

  @Test public void overridesWinAreClearedAndPersistAcrossLaunches() {
    new FlagFreezeDispatcher(vp, UntilLaunch).dispatch(List.of(c.f));
    apply(ex("true", "demo.f"), ex("'B'", "demo.v"));
    assertTrue(c.f.isEnabled());
    // The override is set while c.f is frozen true, and the rebuilt client below shows the
    // override winning.
    client.getOverrides().setOverride("demo.f", "false");
    client.getOverrides().setOverride("demo.v", "Z");
    assertEquals("Z", c.v.getValue());
    client = newClient();
    // The new client loads the stored overrides from the temp folder.
    assertFalse(c.f.isEnabled());
    assertEquals("Z", c.v.getValue());
    client.getOverrides().clearOverride("demo.f");
    // With the override cleared, the frozen true shows again.
    assertTrue(c.f.isEnabled());
    client = newClient();
    assertFalse(client.getOverrides().hasOverride("demo.f"));
    assertEquals("Z", c.v.getValue());
    client.getOverrides().clearOverrides();
    // Clearing all overrides leaves v at its default A, not the earlier experiment's B, so the
    // rebuilt client has no configuration.
    assertEquals("A", c.v.getValue());
    client = newClient();
    assertEquals("A", c.v.getValue());
  }

  @Test public void internalFlagsReadRoxInternalExperiments() {
    InternalFlags in = client.internalFlags;
    // Before any configuration internal flags read false and numbers read 0.
    assertFalse(in.isEnabled(ANALYTICS));
    assertEquals(0, in.getNumber(THROTTLE_IN_SECONDS));
    apply(ex("true", "rox.internal.analytics"), ex("'30'", "rox.internal.throttle_in_seconds"),
        ex("'abc'", "rox.internal.throttle_in_push"));
    assertTrue(in.isEnabled(ANALYTICS));
    // push_updates has no experiment, so it stays false.
    assertFalse(in.isEnabled(PUSH_UPDATES));
    assertEquals(30, in.getNumber(THROTTLE_IN_SECONDS));
    // abc does not parse as a number, so the result is 0.
    assertEquals(0, in.getNumber(THROTTLE_IN_PUSH));
  }
}
