package io.rollout.sdk.xaaf.android.client;

import io.rollout.sdk.xaaf.models.Experiment;
import io.rollout.sdk.xaaf.models.ReportingValue;

/**
 * React for impression
 */
public interface ImpressionHandler {

    /**
     * On impression
     * @param reportingValue the reported value
     * @param experiment the experiment of the impression
     */
    void onImpression(ReportingValue reportingValue, Experiment experiment);
}
