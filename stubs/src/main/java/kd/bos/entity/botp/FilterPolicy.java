// Stand-in for the platform: the data conditions of a convert rule.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class FilterPolicy {
    private boolean advCondition;
    private String expression;
    private final List<String> advConditions = new ArrayList<>();
    private final List<String> customFilters = new ArrayList<>();

    /** True: every expression of getAdvConditions must hold; false: the custom filters, or else the expression. */
    public boolean getAdvCondition() {
        return advCondition;
    }

    public void setAdvCondition(boolean advCondition) {
        this.advCondition = advCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public List<String> getAdvConditions() {
        return advConditions;
    }

    public List<String> getCustomFilters() {
        return customFilters;
    }
}
