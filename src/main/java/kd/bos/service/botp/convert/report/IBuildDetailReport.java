/*
 * Records, per source row, that it took part in the conversion and why it failed.
 */
package kd.bos.service.botp.convert.report;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.group.SourceRowId;

/**
 * Each action has two forms: one for a loaded DynamicObject row with its field properties, one for
 * a query Row with its field aliases. Error reports take either a source row to build the id from,
 * or a SourceRowId already built.
 */
public interface IBuildDetailReport {
    void addLinkRow(ConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);

    void addLinkRow(ConvertReportManager reportManager, Map<String, String> fldAlias, Row row);

    void addErrorReport(ConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, String failMessage);

    void addErrorReport(ConvertReportManager reportManager, SourceRowId sourceRowId, String message);
}
