package io.rollout.sdk.xaaf.flags.models;

import org.json.JSONObject;

/**
 * Reads {"id", "condition"}; each build reads only the object last given.
 */
public class TargetGroupModelBuilder {
    private JSONObject json;

    public TargetGroupModelBuilder withJsonObject(JSONObject json) {
        this.json = json;
        return this;
    }

    public TargetGroupModel build() {
        // A missing "id" or "condition" throws JSONException; with no object given,
        // NullPointerException.
        return new TargetGroupModel(json.getString("id"), json.getString("condition"));
    }
}
