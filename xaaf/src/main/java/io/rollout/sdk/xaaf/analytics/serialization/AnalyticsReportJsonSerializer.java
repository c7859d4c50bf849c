/*
 * Converts an analytics report to and from UTF-8 JSON: a header with analytics version, SDK
 * version, key and platform, plus a time and a list of events. Header fields and time are
 * top-level keys, and the events sit in one JSON array. Each array element goes through the
 * injected event serializer's JSONObject-level methods, so a report round-trips only if every one
 * of its events does.
 */
package io.rollout.sdk.xaaf.analytics.serialization;

import io.rollout.sdk.xaaf.analytics.AnalyticsEvent;
import io.rollout.sdk.xaaf.analytics.AnalyticsReport;
import io.rollout.sdk.xaaf.analytics.AnalyticsReportBase;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsReportJsonSerializer implements Serializer<AnalyticsReport> {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static final String ANALYTICS_VERSION = "analyticsVersion";
    public static final String TIME = "time";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String ROLLOUT_KEY = "rolloutKey";
    public static final String PLATFORM = "platform";
    public static final String EVENTS = "events";

    public static final String DISTINCT_ID = "distinctId";
    public static final String FLAG = "flag";
    public static final String VALUE = "value";
    public static final String EXPERIMENT_ID = "experimentId";
    public static final String EXPERIMENT_VERSION = "experimentVersion";
    public static final String EVENT_TYPE = "type";

    /**
     * Both directions hand per-event work to this serializer, so it must be non-null before
     * fromJson or toJson is called.
     */
    private AnalyticsEventJsonSerializer eventSerializer;

    public AnalyticsReportJsonSerializer(AnalyticsEventJsonSerializer eventsSerializer) {
        this.eventSerializer = eventsSerializer;
    }

    @Override
    public AnalyticsReport fromJson(String json) throws JSONException {
        AnalyticsReportBase.Builder baseBuilder = new AnalyticsReportBase.Builder();

        JSONObject jsonObject = new JSONObject(json);
        // Time is read apart from the base fields because AnalyticsReport takes it as its own
        // constructor argument, not through the base builder.
        long time = jsonObject.getLong(TIME);

        baseBuilder.withVersion(jsonObject.getString(ANALYTICS_VERSION));
        baseBuilder.withSdkVersion(jsonObject.getString(SDK_VERSION));
        baseBuilder.withRolloutKey(jsonObject.getString(ROLLOUT_KEY));
        baseBuilder.withPlatform(jsonObject.getString(PLATFORM));

        AnalyticsReportBase base = baseBuilder.build();

        List<AnalyticsEvent> events = parseEvents(jsonObject.getJSONArray(EVENTS));

        return new AnalyticsReport(base, events, time);
    }

    private List<AnalyticsEvent> parseEvents(JSONArray eventsJson) {
        // A malformed element throws JSONException from the event serializer and aborts the whole
        // report; no event is skipped.
        List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>(eventsJson.length());
        for (int i = 0; i < eventsJson.length(); i++) {
            events.add(eventSerializer.fromJson(eventsJson.getJSONObject(i)));
        }

        return events;
    }

    @Override
    public AnalyticsReport fromJson(byte[] bytes) throws JSONException {
        return fromJson(new String(bytes, UTF_8));
    }

    @Override
    public String toJson(AnalyticsReport analyticsReport) throws JSONException {
        JSONObject json = new JSONObject();
        AnalyticsReportBase base = analyticsReport.getBase();

        json.put(ANALYTICS_VERSION, base.getAnalyticsVersion());
        json.put(SDK_VERSION, base.getSdkVersion());
        json.put(PLATFORM, base.getPlatform());
        json.put(ROLLOUT_KEY, base.getRolloutKey());
        json.put(TIME, analyticsReport.getTime());
        // Events go in as a JSONArray of JSONObjects, so they nest as objects rather than strings;
        // an empty list yields an empty array.
        json.put(EVENTS, serializeEvents(analyticsReport.getEvents()));

        return json.toString();
    }

    private JSONArray serializeEvents(List<AnalyticsEvent> events) {
        List<JSONObject> jsonObjects = new ArrayList<JSONObject>(events.size());

        for (int i = 0; i < events.size(); i++) {
            jsonObjects.add(eventSerializer.toJsonObject(events.get(i)));
        }

        return new JSONArray(jsonObjects);
    }

    @Override
    public byte[] toBytes(AnalyticsReport analyticsReport) throws JSONException {
        // Encodes with the same UTF-8 charset that fromJson(byte[]) decodes with, so bytes from
        // toBytes parse back.
        return toJson(analyticsReport).getBytes(UTF_8);
    }
}
