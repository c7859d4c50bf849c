package io.rollout.sdk.xaaf.remoteconfiguration;

import org.json.JSONObject;

/**
 * Reads {"name", "condition"}; each build reads only the object last given.
 */
public class RemoteConfigurationModelBuilder {
    private JSONObject json;

    public RemoteConfigurationModelBuilder withJsonObject(JSONObject json) {
        this.json = json;
        return this;
    }

    public RemoteConfigurationModel build() {
        // With no object given this throws NullPointerException. A missing key throws
        // JSONException.
        return new RemoteConfigurationModel(json.getString("name"), json.getString("condition"));
    }
}
