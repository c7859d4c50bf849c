/*
 * Holds one set of configuration data: experiments, target groups, remote variables and the date
 * it was signed. The constructor stores the given lists as they are, without checks or copies, and
 * each getter returns that same reference. Changes the caller makes to those lists afterwards
 * therefore show through this object, and null arguments are accepted and returned as null.
 */
package io.rollout.sdk.xaaf.configuration;

import io.rollout.sdk.xaaf.flags.models.ExperimentModel;
import io.rollout.sdk.xaaf.flags.models.TargetGroupModel;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationModel;

import java.util.Date;
import java.util.List;

public class LocalConfiguration implements Configuration {
  
  private List<ExperimentModel> experiments;
  private List<TargetGroupModel> targetGroups;
  private List<RemoteConfigurationModel> remoteVariables;
  /**
   * Signing date of this configuration, kept exactly as passed in.
   */
  private Date signedDate;

  public LocalConfiguration(List<ExperimentModel> experiments,
                            List<TargetGroupModel> targetGroups,
                            List<RemoteConfigurationModel> remoteVariables,
                            Date signedDate) {
    this.experiments = experiments;
    this.targetGroups = targetGroups;
    this.remoteVariables = remoteVariables;
    this.signedDate = signedDate;
  }

  public List<RemoteConfigurationModel> getRemoteVariables() {
    return remoteVariables;
  }

  public List<ExperimentModel> getExperiments() {
    return experiments;
  }

  public List<TargetGroupModel> getTargetGroups() {
    return targetGroups;
  }

  public Date getSignedDate() {
    return signedDate;
  }
}
