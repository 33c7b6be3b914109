// Stand-in for the platform: the convert rules that the host (or a test) registers.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConvertRuleCache {
    private static final Map<String, ConvertRuleElement> RULES = Collections.synchronizedMap(new LinkedHashMap<>());

    public static void register(ConvertRuleElement rule) {
        RULES.put(rule.getId(), rule);
    }

    public static ConvertRuleElement loadRule(String ruleId) {
        return RULES.get(ruleId);
    }

    /** The rules from one source bill type to one target bill type, in the order they were registered. */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (ConvertRuleElement rule : new ArrayList<>(RULES.values())) {
            if (rule.getSourceEntityNumber().equals(sourceEntityNumber) && rule.getTargetEntityNumber().equals(targetEntityNumber)) {
                rules.add(rule);
            }
        }
        return rules;
    }
}
