// Stand-in for the platform: a business rule attached to an operation (stored as JSON in the operation metadata).
package kd.bos.entity.operate.bizrule;

public class OpBizRule {
    private String key;
    private String name;
    private String ruleType;
    private String parameter;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    /** The rule's parameters as a JSON object. */
    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
