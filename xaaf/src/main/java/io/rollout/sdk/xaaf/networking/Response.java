/*
 * Holds an HTTP response fully read into memory: the status, the header map, the body bytes and
 * the isRoxyMode flag given at creation. createFromNetworkResponse drains the OkHttp body into
 * bytes, so the result can be read again and again as bytes, UTF-8 text or JSON after the network
 * response is gone. Equality and hashing use only the status and the body bytes.
 */
package io.rollout.sdk.xaaf.networking;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response read whole. Two responses are equal when their status and body are.
 */
public class Response {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    /**
     * The whole body; getString and getJSONObject decode it again on each call.
     */
    private final byte[] data;
    private final boolean isRoxyMode;

    public Response(int statusCode, Map<String, List<String>> headers, byte[] data) {
        this(statusCode, headers, data, false);
    }

    public Response(int statusCode, Map<String, List<String>> headers, byte[] data, boolean isRoxyMode) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.data = data;
        this.isRoxyMode = isRoxyMode;
    }

    public static Response createFromNetworkResponse(okhttp3.Response response, boolean isRoxyMode) throws IOException {
        // bytes() reads the entire body into memory and closes it.
        return new Response(response.code(), response.headers().toMultimap(), response.body().bytes(), isRoxyMode);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getData() {
        return data;
    }

    public String getString() {
        return new String(data, StandardCharsets.UTF_8);
    }

    public JSONObject getJSONObject() throws JSONException {
        // Throws JSONException when the body is not a JSON object, for example an empty body or a
        // top-level array.
        return new JSONObject(getString());
    }

    @Override
    public boolean equals(Object other) {
        // Headers and roxy mode are left out, so two responses with the same status and bytes
        // compare equal whichever path produced them.
        return other instanceof Response && statusCode == ((Response) other).statusCode
                && Arrays.equals(data, ((Response) other).data);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal responses hash alike; status 200 with an
        // empty body gives 31*200 + 1 = 6201.
        return 31 * statusCode + Arrays.hashCode(data);
    }
}
