// Stand-in for the platform: the input of a conversion.
package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;

public class ConvertArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private String jobTaskId;
    private final Map<String, String> customParams = new HashMap<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    /** The app the caller runs in; this stand-in's callers run in none. */
    public String getAppId() {
        return null;
    }

    public String getJobTaskId() {
        return jobTaskId;
    }

    public void setJobTaskId(String jobTaskId) {
        this.jobTaskId = jobTaskId;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }
}
