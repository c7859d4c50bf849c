package io.rollout.sdk.xaaf.flags.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads {"id", "condition", "flags": [names], "stickinessProperty"?}. Each build reads only the
 * object last given, so one builder serves a whole array.
 */
public class ExperimentModelBuilder {
    private JSONObject json;

    public ExperimentModelBuilder withJsonObject(JSONObject json) {
        this.json = json;
        return this;
    }

    /**
     * Throws NullPointerException if no object was given yet.
     */
    public ExperimentModel build() {
        // A missing "flags", "id" or "condition" makes org.json throw JSONException.
        JSONArray flagsJson = json.getJSONArray("flags");
        List<String> flags = new ArrayList<>();
        for (int i = 0; i < flagsJson.length(); i++) {
            flags.add(flagsJson.getString(i));
        }
        // opt gives null when the key is absent; a number or JSON null there also becomes null,
        // not text.
        Object stickiness = json.opt("stickinessProperty");
        return new ExperimentModel(json.getString("id"), json.getString("condition"), flags,
                stickiness instanceof String ? (String) stickiness : null);
    }
}
