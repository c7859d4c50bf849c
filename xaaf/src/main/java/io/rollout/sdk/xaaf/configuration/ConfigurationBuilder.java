/*
 * Turns configuration JSON into a LocalConfiguration. The signature date must be supplied as a
 * String through setJsonObject. The JSON comes from the object passed there or, when that object
 * is null, from the string set by setJsonString. Each of the three required arrays is mapped
 * element by element through one model builder, and that builder instance is reused for every
 * element of its list. So even when only the string is used, setJsonObject must still be called
 * with a null object and a String date, or build fails.
 */
package io.rollout.sdk.xaaf.configuration;

import io.rollout.sdk.xaaf.flags.models.ExperimentModel;
import io.rollout.sdk.xaaf.flags.models.ExperimentModelBuilder;
import io.rollout.sdk.xaaf.flags.models.TargetGroupModel;
import io.rollout.sdk.xaaf.flags.models.TargetGroupModelBuilder;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationModel;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationModelBuilder;
import io.rollout.sdk.xaaf.utils.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationBuilder {

  public static final String EXPERIMENTS = "experiments";
  public static final String TARGET_GROUPS = "targetGroups";
  public static final String REMOTE_VARIABLES = "remoteVariables";

  private List<ExperimentModel> experiments;
  private List<TargetGroupModel> targetGroups;
  private List<RemoteConfigurationModel> remoteVariables;
  private String jsonString;
  private JSONObject jsonObject;
  private Object signatureDate;

  public ConfigurationBuilder setJsonString(String jsonString) {
    this.jsonString = jsonString;
    return this;
  }

  public ConfigurationBuilder setJsonObject(JSONObject jsonObject, Object signatureDate) {
    this.jsonObject = jsonObject;
    this.signatureDate = signatureDate;
    return this;
  }

  public LocalConfiguration build() throws JSONException, ParseException {

    // A null or non-string date fails this check, so build throws JSONException before any
    // configuration JSON is parsed.
    if (!(signatureDate instanceof String)) {
      throw new JSONException("signature date is expected to be a string");
    }
    // A date string that cannot be parsed throws ParseException to the caller.
    Date signedDate = StringUtils.utcStringToDate((String) signatureDate);
    // Parse the JSON Objects from the JSON Array
    JSONObject jsonObjectToTake =
        (jsonObject == null) ? new JSONObject(jsonString) : jsonObject;
    // getJSONArray throws JSONException when a key is missing or not an array, so all three arrays
    // must be present, even if they are empty.
    JSONArray jsonExperiments =
        jsonObjectToTake.getJSONArray(ConfigurationBuilder.EXPERIMENTS);
    JSONArray jsonTargetGroups =
        jsonObjectToTake.getJSONArray(ConfigurationBuilder.TARGET_GROUPS);
    JSONArray jsonRemoteVariables = jsonObjectToTake
        .getJSONArray(ConfigurationBuilder.REMOTE_VARIABLES);

    JSONObject elementJson;

    ExperimentModelBuilder experimentModelBuilder = new ExperimentModelBuilder();
    TargetGroupModelBuilder targetGroupModelBuilder = new TargetGroupModelBuilder();
    RemoteConfigurationModelBuilder remoteConfigurationModelBuilder = new RemoteConfigurationModelBuilder();

    // Create the model lists
    experiments = new ArrayList<>();
    // The lists are recreated on every build call, so repeated builds do not add to earlier
    // results.
    targetGroups = new ArrayList<>();
    remoteVariables = new ArrayList<>();

    // Remote variables are parsed first, then experiments, then target groups. The first bad
    // element stops the whole build. Each element must be a JSON object to pass the cast.
    for (int i = 0; i < jsonRemoteVariables.length(); i++) {
      elementJson = (JSONObject) jsonRemoteVariables.get(i);
      RemoteConfigurationModel variable = remoteConfigurationModelBuilder
          .withJsonObject(elementJson)
          .build();
      remoteVariables.add(variable);
    }

    for (int i = 0; i < jsonExperiments.length(); i++) {
      elementJson = (JSONObject) jsonExperiments.get(i);
      ExperimentModel experiment = experimentModelBuilder
          .withJsonObject(elementJson)
          .build();
      experiments.add(experiment);
    }

    for (int i = 0; i < jsonTargetGroups.length(); i++) {
      elementJson = (JSONObject) jsonTargetGroups.get(i);
      TargetGroupModel targetGroup = targetGroupModelBuilder
          .withJsonObject(elementJson)
          .build();
      targetGroups.add(targetGroup);
    }
    // The signed date parsed at the start goes into the result together with the three lists.
    return new LocalConfiguration(experiments, targetGroups, remoteVariables, signedDate);
  }
}
