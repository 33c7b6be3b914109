/*
 * The result of a conversion: the report, the target bills built (push) and the ids of the target
 * bills saved (push and save).
 */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertResultManager {
    private final ConvertReportManager reporter = new ConvertReportManager();
    private final Set<Object> targetBillIds = Collections.synchronizedSet(new LinkedHashSet<>());
    private final List<DynamicObject> targetBills = new ArrayList<>();

    public ConvertReportManager getReporter() {
        return reporter;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<DynamicObject> getTargetBills() {
        return targetBills;
    }
}
