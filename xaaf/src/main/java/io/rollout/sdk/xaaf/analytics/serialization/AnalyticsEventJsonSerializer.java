/*
 * Converts impression analytics events to and from UTF-8 JSON. Byte input is decoded to a string,
 * parsed into a JSONObject and read field by field into an ImpressionEvent builder; output goes
 * the other way. The report serializer calls the JSONObject-level methods to handle each event
 * inside a report.
 */
package io.rollout.sdk.xaaf.analytics.serialization;

import io.rollout.sdk.xaaf.analytics.AnalyticsEvent;
import io.rollout.sdk.xaaf.analytics.ImpressionEvent;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventJsonSerializer implements Serializer<AnalyticsEvent> {

    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final String TIME = "time";
    public static final String DISTINCT_ID = "distinctId";
    public static final String FLAG = "flag";
    public static final String VALUE = "value";
    public static final String EXPERIMENT_ID = "experimentId";
    public static final String EXPERIMENT_VERSION = "experimentVersion";
    public static final String EVENT_TYPE = "type";

    protected AnalyticsEvent fromJson(JSONObject json) {
        ImpressionEvent.Builder builder = new ImpressionEvent.Builder();

        // getLong and getString throw JSONException when a key is missing or has the wrong type,
        // so every field read here must be present. The type key is written on output but is not
        // read back.
        builder.withTime(json.getLong(TIME));
        builder.withDistinctId(json.getString(DISTINCT_ID));
        builder.withExperimentId(json.getString(EXPERIMENT_ID));
        builder.withExperimentVersion(json.getString(EXPERIMENT_VERSION));
        builder.withFlag(json.getString(FLAG));
        builder.withValue(json.getString(VALUE));

        return builder.build();
    }

    public AnalyticsEvent fromJson(String json) {
        return fromJson(new JSONObject(json));
    }

    public AnalyticsEvent fromJson(byte[] bytes) throws JSONException {
        return fromJson(new String(bytes, UTF_8));
    }

    protected JSONObject toJsonObject(AnalyticsEvent event) {
        JSONObject json = new JSONObject();

        // The cast requires every event passed in to be an ImpressionEvent; any other
        // AnalyticsEvent fails with ClassCastException.
        ImpressionEvent impressionEvent = (ImpressionEvent) event;

        json.put(TIME, impressionEvent.getTime());

        json.put(FLAG, impressionEvent.getFlag());
        json.put(VALUE, impressionEvent.getValue());

        json.put(DISTINCT_ID, impressionEvent.getDistinctId());

        json.put(EXPERIMENT_ID, impressionEvent.getExperimentId());
        json.put(EXPERIMENT_VERSION, impressionEvent.getExperimentVersion());

        json.put(EVENT_TYPE, impressionEvent.getType());

        return json;
    }

    @Override
    public String toJson(AnalyticsEvent event) {
        return toJsonObject(event).toString();
    }

    @Override
    public byte[] toBytes(AnalyticsEvent event) throws JSONException {
        return toJson(event).getBytes(UTF_8);
    }
}
