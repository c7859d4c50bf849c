/*
 * Converts one value type to and from JSON, either as a string or as encoded bytes.
 */
package io.rollout.sdk.xaaf.analytics.serialization;

import org.json.JSONException;

public interface Serializer<T> {

    T fromJson(String json) throws JSONException;
    T fromJson(byte[] bytes) throws JSONException;
    String toJson(T object) throws JSONException;
    byte[] toBytes(T object) throws JSONException;
}
