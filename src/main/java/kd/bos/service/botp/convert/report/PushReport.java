/*
 * Report entries of a push: the source bills loaded (for drill-through to the upstream bills) and
 * the target row made from each linked source row.
 */
package kd.bos.service.botp.convert.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.ConvertRuleContext;
import kd.bos.service.botp.convert.group.SourceRowId;

/**
 * Each write to the reporter's collections happens inside synchronized(reporter), the lock that
 * serializes writers sharing one ConvertReportManager.
 */
public class PushReport {

    /**
     * Records each row in turn through the single-row form below.
     */
    public static void setReportManager(ConvertContext context, ConvertResultManager resultManager, ConvertRuleContext ruleContext,
            DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            setReportManager(context, resultManager, ruleContext, row);
        }
    }

    public static void setReportManager(ConvertContext context, ConvertResultManager resultManager, ConvertRuleContext ruleContext,
            DynamicObject sourceRow) {
        ConvertReportManager reporter = resultManager.getReporter();
        synchronized (reporter) {
            // SourceRowId.create reads the row's ids through the rule's link entity map, and only
            // the bill id is kept, so several entry rows of one bill all give the same id.
            reporter.getSourceBillIds().add(SourceRowId.create(ruleContext.getRuleCompiler().getLinkEntityMap(), sourceRow).getBillId());
        }
    }

    public static void createLinkReportAutoSave(ConvertContext context, ConvertResultManager resultManager, ConvertRuleContext ruleContext,
            DynamicObject sourceRow, DynamicObject linkRow, ExtendedDataEntity targetEntityRow) {
        ConvertReportManager reporter = resultManager.getReporter();
        synchronized (reporter) {
            // Keyed by the full source row id (bill and row), so each linked source row maps to
            // the data entity of the target row made from it.
            reporter.getLinks().put(SourceRowId.create(ruleContext.getRuleCompiler().getLinkEntityMap(), sourceRow), targetEntityRow.getDataEntity());
        }
    }
}
