/*
 * The conversion report: why conversion under the rule stopped (break messages), messages per
 * source row, the source rows and bills that took part, and the target row made from each source
 * row.
 */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.service.botp.convert.group.SourceRowId;

public class ConvertReportManager {
    private final List<String> breakMessages = new ArrayList<>();
    private final Map<SourceRowId, List<String>> rowMessages = new LinkedHashMap<>();
    private final Set<SourceRowId> sourceRows = new LinkedHashSet<>();
    private final Set<Object> sourceBillIds = new LinkedHashSet<>();
    private final Map<SourceRowId, DynamicObject> links = new LinkedHashMap<>();

    public synchronized void addBreakMessage(ConvertRuleElement rule, String message) {
        breakMessages.add(message);
    }

    /** A row's message is kept once, although the row comes again for each value of a multi-select field. */
    public synchronized void addRowMessage(SourceRowId sourceRowId, String message) {
        List<String> messages = rowMessages.computeIfAbsent(sourceRowId, k -> new ArrayList<>());
        if (!messages.contains(message)) {
            messages.add(message);
        }
    }

    public List<String> getBreakMessages() {
        return breakMessages;
    }

    public Map<SourceRowId, List<String>> getRowMessages() {
        return rowMessages;
    }

    /** Every source row fetched for the rule, before its conditions. */
    public Set<SourceRowId> getSourceRows() {
        return sourceRows;
    }

    /** The source bills loaded, for drill-through to the upstream bills. */
    public Set<Object> getSourceBillIds() {
        return sourceBillIds;
    }

    /** The target row that each linked source row went into. */
    public Map<SourceRowId, DynamicObject> getLinks() {
        return links;
    }
}
