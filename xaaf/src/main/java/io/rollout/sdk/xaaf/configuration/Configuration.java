/*
 * A read view of a parsed configuration: experiments, target groups, remote variables and the date
 * the configuration was signed.
 */
package io.rollout.sdk.xaaf.configuration;

import io.rollout.sdk.xaaf.flags.models.ExperimentModel;
import io.rollout.sdk.xaaf.flags.models.TargetGroupModel;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationModel;

import java.util.Date;
import java.util.List;

public interface Configuration {
  List<ExperimentModel> getExperiments();
  List<TargetGroupModel> getTargetGroups();
  List<RemoteConfigurationModel> getRemoteVariables();
  Date getSignedDate();
}
