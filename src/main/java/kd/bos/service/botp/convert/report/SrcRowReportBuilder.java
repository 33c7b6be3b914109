/*
 * The report builder for the rows of the source link entity, keyed by SourceRowId.
 */
package kd.bos.service.botp.convert.report;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.group.SourceRowId;

public class SrcRowReportBuilder implements IBuildDetailReport {
    /**
     * Tells SourceRowId.create which fields of a row hold the bill id and the row id.
     */
    private final LinkEntityMap linkEntityMap;

    public SrcRowReportBuilder(LinkEntityMap linkEntityMap) {
        this.linkEntityMap = linkEntityMap;
    }

    @Override
    public void addLinkRow(ConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // The cast picks the Row overload; with a bare null the DynamicObject overload is more
        // specific and would call itself without end. DynamicObject is accepted as a Row here, and
        // fldProperties is not used.
        addLinkRow(reportManager, (Map<String, String>) null, sourceRow);
    }

    @Override
    public void addLinkRow(ConvertReportManager reportManager, Map<String, String> fldAlias, Row row) {
        // Locks the manager so adds to getSourceRows are serialized with other writers that lock
        // the same manager.
        synchronized (reportManager) {
            reportManager.getSourceRows().add(SourceRowId.create(linkEntityMap, row));
        }
    }

    @Override
    public void addErrorReport(ConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, String failMessage) {
        // The message is attached to the row's id built from the link entity map; fldProperties is
        // not used.
        reportManager.addRowMessage(SourceRowId.create(linkEntityMap, sourceRow), failMessage);
    }

    @Override
    public void addErrorReport(ConvertReportManager reportManager, SourceRowId sourceRowId, String message) {
        reportManager.addRowMessage(sourceRowId, message);
    }
}
