/*
 * The subscriber of the botp.autopush event: loads the operated bills and the operation's
 * AutoPush rule named in the event, and runs the auto push with the operation's option.
 */
package kd.bos.service.operation.bizrule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.event.EventSubscriber;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AutoPushEventSubscriber implements EventSubscriber {
    private static final Log log = LogFactory.getLog(AutoPushEventSubscriber.class);

    @Override
    @SuppressWarnings("unchecked")
    public void handleEvent(String eventNumber, String params) {
        // params is a JSON object holding entityNumberPara, opKeyPara, optionPara (a map of
        // strings) and billIdsPara (comma-separated ids).
        Map<String, Object> paraMap = SerializationUtils.fromJsonString(params, Map.class);
        String entityNumber = (String) paraMap.get("entityNumberPara");
        // The entity number must name a MainEntityType; otherwise this cast throws.
        MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> operateMeta = EntityMetadataCache.getDataEntityOperate(entityNumber, (String) paraMap.get("opKeyPara"));
        OperateOption option = OperateOption.create();
        ((Map<String, String>) paraMap.get("optionPara")).forEach(option::setVariableValue);
        // Numeric ids become Long and the others stay strings, so "12,A7" gives [12L, "A7"].
        Object[] billIds = Arrays.stream(((String) paraMap.get("billIdsPara")).split(","))
                .map(id -> StringUtils.isNumeric(id) ? (Object) Long.valueOf(id) : id).toArray();
        // The bills are loaded once, and every AutoPush rule below runs on the same loaded bills.
        DynamicObject[] bills = BusinessDataReader.load(billIds, entityType);
        // Rules of other types are skipped. Several AutoPush rules run one after another, each
        // with its own AutoPushOpAsync.
        for (String ruleJson : (List<String>) operateMeta.get("opbiz")) {
            OpBizRule rule = SerializationUtils.fromJsonString(ruleJson, OpBizRule.class);
            if ("AutoPush".equals(rule.getRuleType())) {
                AutoPushOpAsync autoPush = new AutoPushOpAsync();
                autoPush.setBillEntityType(entityType);
                autoPush.setOperateMeta(operateMeta);
                autoPush.setOption(option);
                autoPush.setBizRule(rule);
                autoPush.setDataEntities(bills);
                // The error infos are only logged at info; they are not returned to the event.
                autoPush.excuteAutoPush(bills).getAllErrorInfo().forEach(info -> log.info(info.getMessage()));
            }
        }
    }
}
