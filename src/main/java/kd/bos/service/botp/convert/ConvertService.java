/*
 * The start of a conversion: pushes the selected source rows through a convert rule into target
 * bills. It loads the rule and both bill types, builds the contexts and compiles the rule, then
 * runs the actions in order until one tells the rest to skip. push returns the target bills
 * built (none when the rule broke off); pushAndSave converts and saves in batches
 * (BigDataPushAction) and returns the saved ids. Both return the report.
 */
package kd.bos.service.botp.convert;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.convert.actions.AbstractConvertAction;
import kd.bos.service.botp.convert.actions.BigDataPushAction;
import kd.bos.service.botp.convert.actions.CheckMainOrgPermAction;
import kd.bos.service.botp.convert.actions.CreateTargetBillAction;
import kd.bos.service.botp.convert.actions.FillLinkInfoAction;
import kd.bos.service.botp.convert.actions.LoadSourceDataAction;
import kd.bos.service.botp.convert.actions.MappingDependFieldAction;
import kd.bos.service.botp.convert.actions.MappingFieldAction;
import kd.bos.service.botp.convert.actions.RunDataConditionAction;

public class ConvertService {

    public static ConvertResultManager push(PushArgs args) {
        return convert(args, false);
    }

    public static ConvertResultManager pushAndSave(PushArgs args) {
        return convert(args, true);
    }

    private static ConvertResultManager convert(PushArgs args, boolean save) {
        ConvertRuleElement rule = ConvertRuleCache.loadRule(args.getRuleId());
        if (rule == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("转换规则%s不存在。", "ConvertService_0", "bos-mservice-botp"), args.getRuleId()));
        }
        BillEntityType targetType = (BillEntityType) EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber());
        ConvertContext context = new ConvertContext(args, (BillEntityType) EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber()), targetType);
        ConvertResultManager resultManager = new ConvertResultManager();
        ConvertRuleContext ruleContext = new ConvertRuleContext(context, rule);
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        List<AbstractConvertAction> actions = save ? Collections.singletonList(new BigDataPushAction(context, resultManager))
                : Arrays.asList(new LoadSourceDataAction(context, resultManager), new RunDataConditionAction(context, resultManager),
                        new CreateTargetBillAction(context, resultManager), new MappingFieldAction(context, resultManager),
                        new MappingDependFieldAction(context, resultManager), new CheckMainOrgPermAction(context, resultManager),
                        new FillLinkInfoAction(context, resultManager));
        ConvertRuleResultManager ruleResultManager = new ConvertRuleResultManager();
        for (AbstractConvertAction action : actions) {
            if (action.execute(ruleContext, ruleResultManager, targets) || ruleResultManager.isSkipNextAction()) {
                return resultManager;
            }
        }
        for (ExtendedDataEntity head : targets.FindByEntityKey(targetType.getName())) {
            resultManager.getTargetBills().add(head.getDataEntity());
        }
        return resultManager;
    }
}
