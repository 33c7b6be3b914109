/*
 * The result of one rule in a batched conversion: the pre-generated target ids, the ids that
 * failed, and whether the later actions are to be skipped.
 */
package kd.bos.service.botp.convert;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ConvertRuleResultManager {
    private final Set<Object> targetBillIds = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<Object> failBillIds = Collections.synchronizedSet(new LinkedHashSet<>());
    private boolean skipNextAction;

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public Set<Object> getFailBillIds() {
        return failBillIds;
    }

    public void addTargetBillIds(Object... ids) {
        targetBillIds.addAll(Arrays.asList(ids));
    }

    public void addFailBillIds(Object... ids) {
        failBillIds.addAll(Arrays.asList(ids));
    }

    public boolean isSkipNextAction() {
        return skipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        this.skipNextAction = skipNextAction;
    }
}
