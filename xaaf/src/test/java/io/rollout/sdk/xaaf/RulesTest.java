/*
 * Exercises the parser's literal, logic and comparison rules, then the analytics queue and
 * serializers, configuration parsing, BUID generation, the file archive and context merging. JUnit
 * makes a fresh instance for each test, so the shared parser, serializer and temporary folder
 * start new every time.
 */
package io.rollout.sdk.xaaf;

import static org.junit.Assert.*;

import io.rollout.sdk.xaaf.analytics.*;
import io.rollout.sdk.xaaf.analytics.queue.*;
import io.rollout.sdk.xaaf.analytics.serialization.*;
import io.rollout.sdk.xaaf.configuration.*;
import io.rollout.sdk.xaaf.context.*;
import io.rollout.sdk.xaaf.experiments.TargetGroupLinkArchiver;
import io.rollout.sdk.xaaf.io.ObjectsArchive;
import io.rollout.sdk.xaaf.logging.Logging;
import io.rollout.sdk.xaaf.networking.Response;
import io.rollout.sdk.xaaf.reporting.DeviceProperties;
import io.rollout.sdk.xaaf.roxx.Parser;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class RulesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  Parser p = new Parser();
  AnalyticsEventJsonSerializer ser = new AnalyticsEventJsonSerializer();

  /**
   * Swaps single quotes for double so expressions read easily in Java. It evaluates each with a
   * null context and uses the expression as the failure message.
   */
  void is(Object want, String... exprs) {
    for (String e : exprs) assertEquals(e, want, p.evaluateExpression(e.replace('\'', '"'), null));
  }

  @Test public void parserLiteralsAndBadSyntax() {
    // After the quote swap, the backslash escapes the middle quote, giving a"b.
    is("a\"b", "'a\\'b'");
    is(12.0, " 12 ", "12.0");
    is(-1.5, "-1.5");
    is(true, "true");
    // Each fails differently: a missing ')', an unterminated string, an unknown operator, trailing
    // text, an unknown word, an extra ')', a missing comma, and a number with two dots. All give
    // undefined.
    is(null, "undefined", "", "eq(1", "'open", "nope(1)", "1 2", "bare", "eq(1,2))", "ifThen(true,'a' 'b')", "1.2.3");
    assertEquals("3", Parser.toText(3.0));
    assertEquals("2.5", Parser.toText(2.5));
  }

  @Test public void parserLogicAndEquality() {
    is("a", "ifThen(true,'a','b')");
    // The text 'true' is not Boolean true, so the else branch wins.
    is("b", "ifThen('true','a','b')");
    is(true, "and(true,true)", "or(false,true)", "not(false)", "not(undefined)", "eq('1.0',1)", "eq('a','a')",
        "eq(undefined,undefined)", "ne('a','b')");
    // ne(2,'2') is false because both sides are numeric and equal.
    is(false, "and(true,'true')", "or(false,'true')", "eq(undefined,'a')", "eq('a','A')", "ne(2,'2')");
  }

  @Test public void parserNumericAndSemverComparisons() {
    is(true, "lt(1,2)", "lte(2,2)", "gt('10',9)", "gte(-1,-1.5)", "semverEq('1.2','1.2.0')", "semverLt('1.2.9','1.10')",
        "semverGt('2','1.9.9')", "semverGte('1.0','1')", "semverLte('1','1.0.1')", "semverNe('1.0.1','1')");
    // gte('1.2.3',1) fails because '1.2.3' is not a plain number, and semverNe answers false on
    // input that doesn't parse.
    is(false, "lt(2,1)", "gt('a',1)", "lte(undefined,1)", "gte('1.2.3',1)", "semverEq(1,'1')", "semverLt('x','1')",
        "semverNe('1.a','1')");
  }

  static ImpressionEvent ev(String flag) {
    // Fixed fields with a varying flag; the value holds a non-ASCII character that every round
    // trip must carry through.
    return new ImpressionEvent.Builder().withTime(5).withDistinctId("d").withExperimentId("e")
        .withExperimentVersion("0").withFlag(flag).withValue("vé").build();
  }

  static List<String> flags(List<AnalyticsEvent> es) {
    List<String> l = new ArrayList<>();
    for (AnalyticsEvent e : es) l.add(((ImpressionEvent) e).getFlag());
    return l;
  }

  @Test public void limitedQueueKeepsNewestAndSynchronizedQueueDecodesInOrder() throws Exception {
    // The limit of 3 drops the oldest entry, so after a to d the queue holds b, c and d.
    SynchronizedQueue<AnalyticsEvent> q =
        new SynchronizedQueue<>(new QueueWithLimit(new MemoryQueue(), 3), Logging.getLogger());
    for (String f : "abcd".split("")) q.add(ser.toBytes(ev(f)));
    assertEquals(List.of("b", "c"), flags(q.peek(ser, 2)));
    // Adding these undecodable bytes evicts b under the limit.
    q.add("junk".getBytes());
    // peek skips the junk, and the size of 2 that follows shows it was dropped, not just passed
    // over.
    assertEquals(List.of("c", "d"), flags(q.peek(ser, 5)));
    assertEquals(2, q.size());
    assertEquals(List.of("c", "d"), flags(q.remove(ser, 10)));
    q.add(ser.toBytes(ev("e")));
    q.reset();
    assertEquals(0, q.size());
  }

  @Test public void serializersRoundTripAndRequireEveryKey() {
    AnalyticsReportJsonSerializer rs = new AnalyticsReportJsonSerializer(ser);
    AnalyticsReport r = new AnalyticsReport(new AnalyticsReportBase.Builder().withVersion("1").withSdkVersion("2")
        .withRolloutKey("k").withPlatform("p").build(), List.of(ev("a"), ev("b")), 9);
    String j = rs.toJson(r);
    // Serializing, reading back and serializing again must give identical JSON.
    assertEquals(j, rs.toJson(rs.fromJson(rs.toBytes(r))));
    assertTrue(j.contains("\"type\":\"IMPRESSION\""));
    // org.json accepts the single quotes here; the failure comes from the event keys that are
    // absent.
    assertThrows(JSONException.class, () -> ser.fromJson("{'time':1}"));
    assertThrows(JSONException.class, () -> rs.fromJson(j.replace("events", "x")));
  }

  static Configuration build(JSONObject json) throws Exception {
    return new ConfigurationFactory().build(new Response(200, null, json.toString().getBytes()));
  }

  @Test public void configurationBuilderReadsDocumentAndRejectsMissingParts() throws Exception {
    String ok = "{'signed_date':'2026-12-01T10:00:00.000Z','experiments':[{'id':'e1','condition':'true','flags':['a','b'],"
        + "'stickinessProperty':'s'},{'id':'e2','condition':'c','flags':[]}],'targetGroups':[{'id':'t','condition':'false'}],"
        + "'remoteVariables':[{'name':'r','condition':'1'}]}";
    Configuration c = build(new JSONObject(ok));
    // The signed date is read as UTC, so this millisecond count holds in any default time zone.
    assertEquals(1796119200000L, c.getSignedDate().getTime());
    assertEquals("s", c.getExperiments().get(0).getStickinessProperty());
    assertEquals("t", c.getTargetGroups().get(0).getId());
    assertNull(c.getExperiments().get(1).getStickinessProperty());
    // Each top-level section is required, and dropping any one throws JSONException.
    for (String k : new String[]{"signed_date", "experiments", "targetGroups", "remoteVariables"}) {
      JSONObject d = new JSONObject(ok);
      d.remove(k);
      assertThrows(k, JSONException.class, () -> build(d));
    }
    // A number where the date text belongs is a JSON error, while a date without a time fails
    // later, in date parsing.
    assertThrows(JSONException.class, () -> build(new JSONObject(ok).put("signed_date", 5)));
    assertThrows(ParseException.class, () -> build(new JSONObject(ok).put("signed_date", "2026-12-01")));
  }

  @Test public void buidIsMd5OfPlatformKeyLibAndApi() {
    Map<String, String> props = Map.of("platform", "Android", "app_key", "k", "lib_version", "1", "api_version", "2", "language", "x");
    // The proxy answers getAllProperties with props and any other call with "k".
    BUID b = new BUID((DeviceProperties) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DeviceProperties.class},
        (x, m, a) -> m.getName().equals("getAllProperties") ? props : "k"), null);
    assertEquals("009d7043094e352e83c82e022636422a", b.toString());
    Map<String, String> q = b.getQueryStringParts();
    assertEquals(b.toString(), q.get("buid"));
    // The generator list names the four hashed keys in order; language is not among them.
    assertEquals("platform,app_key,lib_version,api_version", q.get("buid_generators_list"));
    // The relative URL joins the proxy's "k" answer and the BUID with a slash.
    assertEquals("k/" + b, q.get("cache_miss_relative_url"));
  }

  @Test public void archiveRoundTripsAcrossInstancesAndSurvivesCorruptFiles() throws Exception {
    String path = tmp.getRoot().getPath();
    // A link written by one archiver is seen by a new archiver on the same name and folder, but
    // not by one named b.
    new TargetGroupLinkArchiver(new ObjectsArchive("a", path)).addTargetGroupLink("beta");
    TargetGroupLinkArchiver links = new TargetGroupLinkArchiver(new ObjectsArchive("a", path));
    assertTrue(links.hasTargetGroupLink("beta"));
    assertFalse(links.hasTargetGroupLink("gamma"));
    assertFalse(new TargetGroupLinkArchiver(new ObjectsArchive("b", path)).hasTargetGroupLink("beta"));
    // After the file is overwritten with junk, the same archiver reports no links and still
    // accepts new ones.
    Files.write(new File(path, "a/target_group_links").toPath(), "junk".getBytes());
    assertFalse(links.hasTargetGroupLink("beta"));
    links.addTargetGroupLink("x");
    assertTrue(links.hasTargetGroupLink("x"));
  }

  @Test public void contextsDropNullMapsAndMergeLocalOverGlobal() {
    Context.Builder cb = new Context.Builder();
    Map<String, Object> m = new HashMap<>(Map.of("a", 1, "b", 2));
    Context g = cb.from(m), l = cb.from(new HashMap<>(Map.of("a", 3)));
    // Adding a null value makes a later context built from this map answer null, even for a.
    m.put("c", null);
    assertNull(cb.from(m).get("a"));
    assertNull(cb.from(null).get("a"));
    assertNull(g.get(null));
    // Local values win over global ones, global fills the gaps, and a null side contributes
    // nothing.
    assertEquals(3, new MergedContext(g, l).get("a"));
    assertEquals(2, new MergedContext(g, l).get("b"));
    assertEquals(1, new MergedContext(g, null).get("a"));
    assertNull(new MergedContext(null, l).get("b"));
  }
}
