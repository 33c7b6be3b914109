/*
 * Builds equal keys for a selected row and for the source rows it selects: by entry row id when
 * the sample row selects rows of the source link entity, else by bill id.
 */
package kd.bos.service.botp.convert.sort;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.botp.convert.ConvertRuleContext;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.group.SourceRowId;

public interface ISortKeyBuilder {
    SourceRowSortKey buildSortKey(ListSelectedRow selectedRow);

    SourceRowSortKey buildSortKey(SourceRowId sourceRowId);

    static ISortKeyBuilder create(ConvertRuleContext ruleContext, LinkEntityMap linkEntityMap, ListSelectedRow sampleRow) {
        boolean byEntry = sampleRow.getEntryPrimaryKeyValue() != null && linkEntityMap.getSourceLinkEntityKey().equals(sampleRow.getEntryEntityKey());
        return new ISortKeyBuilder() {
            public SourceRowSortKey buildSortKey(ListSelectedRow selectedRow) {
                return new SourceRowSortKey(byEntry ? selectedRow.getEntryPrimaryKeyValue() : selectedRow.getPrimaryKeyValue());
            }

            public SourceRowSortKey buildSortKey(SourceRowId sourceRowId) {
                return new SourceRowSortKey(byEntry ? sourceRowId.getRowId() : sourceRowId.getBillId());
            }
        };
    }
}
