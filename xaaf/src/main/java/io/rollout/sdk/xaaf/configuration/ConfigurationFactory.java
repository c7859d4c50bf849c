package io.rollout.sdk.xaaf.configuration;

import io.rollout.sdk.xaaf.networking.Response;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a Configuration from a response body with its "signed_date".
 */
public class ConfigurationFactory {
    public Configuration build(Response response) throws JSONException, ParseException {
        JSONObject json = response.getJSONObject();
        // opt gives null when "signed_date" is absent, so build then throws JSONException.
        return new ConfigurationBuilder().setJsonObject(json, json.opt("signed_date")).build();
    }
}
