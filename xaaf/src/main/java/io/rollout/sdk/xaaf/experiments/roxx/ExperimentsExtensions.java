/*
 * Registers two operators that experiment conditions can call, so extend must run before any
 * condition using them is evaluated. isInTargetGroup checks the archived links first and then
 * evaluates the group's own condition with the caller's context. flagValue reads a flag from the
 * repository, or from the setter when the name is not registered.
 */
package io.rollout.sdk.xaaf.experiments.roxx;

import io.rollout.sdk.xaaf.experiments.TargetGroupLinkArchiver;
import io.rollout.sdk.xaaf.experiments.TargetGroupsRepository;
import io.rollout.sdk.xaaf.flags.BaseVariant;
import io.rollout.sdk.xaaf.flags.FeatureFlagsRepository;
import io.rollout.sdk.xaaf.flags.FeatureFlagsSetter;
import io.rollout.sdk.xaaf.flags.models.TargetGroupModel;
import io.rollout.sdk.xaaf.roxx.Parser;

/**
 * Adds isInTargetGroup(id): true when the device was paired with the group or the group's
 * condition holds; and flagValue(name): the flag's value without an impression, "false" when
 * there is no such flag.
 */
public class ExperimentsExtensions {
    private final Parser parser;
    private final TargetGroupsRepository targetGroupsRepository;
    private final TargetGroupLinkArchiver targetGroupLinkArchiver;
    private final FeatureFlagsRepository featureFlagsRepository;
    private final FeatureFlagsSetter featureFlagsSetter;

    public ExperimentsExtensions(Parser parser, TargetGroupsRepository targetGroupsRepository,
                                 TargetGroupLinkArchiver targetGroupLinkArchiver,
                                 FeatureFlagsRepository featureFlagsRepository,
                                 FeatureFlagsSetter featureFlagsSetter) {
        this.parser = parser;
        this.targetGroupsRepository = targetGroupsRepository;
        this.targetGroupLinkArchiver = targetGroupLinkArchiver;
        this.featureFlagsRepository = featureFlagsRepository;
        this.featureFlagsSetter = featureFlagsSetter;
    }

    public void extend() {
        parser.addOperator("isInTargetGroup", (args, context) -> {
            String id = Parser.toText(args.get(0));
            // A link wins over the condition, so a device paired with a group stays in it even
            // when the condition would be false.
            if (targetGroupLinkArchiver.hasTargetGroupLink(id)) {
                return true;
            }
            TargetGroupModel targetGroup = targetGroupsRepository.getTargetGroup(id);
            // An unknown id gives false. Only a result that is exactly Boolean TRUE counts, so a
            // string "true" or a null does not.
            return targetGroup != null && Boolean.TRUE.equals(parser.evaluateExpression(targetGroup.getCondition(), context));
        });
        parser.addOperator("flagValue", (args, context) -> {
            String name = Parser.toText(args.get(0));
            BaseVariant variant = featureFlagsRepository.getFeatureFlagByName(name);
            // peek reports no impression but still applies overrides and freezing, so this read
            // can freeze the referenced flag. For an unregistered name, the setter's peeked value
            // is used.
            String value = variant != null ? variant.peek() : featureFlagsSetter.peekValue(name);
            // A null from either source becomes "false", the same text an off BaseFlag yields.
            return value != null ? value : "false";
        });
    }
}
