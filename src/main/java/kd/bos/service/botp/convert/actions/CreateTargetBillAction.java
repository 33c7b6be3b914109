/*
 * Builds the empty target bills from the grouped source rows: one bill per bill group (with its
 * pre-generated id, reusing the stored bill when an earlier batch saved part of it) and one row of
 * the target link entity per entry group. Each row keeps its source rows under "ConvertSource".
 * Without a group tree (a push that is not batched) the tree is first built from the filtered
 * source rows.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.group.SourceRowId;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;
import kd.bos.service.botp.convert.group.SourceRowsGroupKeyBuilder;

public class CreateTargetBillAction extends AbstractConvertAction {
    /** Marks the head of a bill that an earlier batch saved: it keeps what its earlier rows gave (see MappingFieldValue). */
    static final String SAVED_HEAD = "ConvertSavedHead";

    public CreateTargetBillAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        SourceRowsGroup groupRoot = getSourceRowsGroupRoot();
        if (groupRoot == null) {
            groupRoot = groupSourceRows(linkEntityMap);
        }
        BillEntityType targetType = this.context.getTargetMainType();
        String linkEntityKey = linkEntityMap.getTargetLinkEntityKey();
        ExtendedDataEntitySet targets = getTargetExtendedDataEntities();
        for (SourceRowsGroup billGroup : groupRoot.getChildGroupList()) {
            DynamicObject[] saved = billGroup.getTargetBillId() == null ? new DynamicObject[0]
                    : BusinessDataReader.load(new Object[] {billGroup.getTargetBillId()}, targetType);
            DynamicObject bill = saved.length > 0 ? saved[0] : newBill(targetType, billGroup.getTargetBillId());
            ExtendedDataEntity head = new ExtendedDataEntity(bill);
            head.setValue("ConvertSource", billGroup.getSourceRows());
            head.setValue(SAVED_HEAD, saved.length > 0);
            targets.AddExtendedDataEntity(targetType.getName(), head);
            if (linkEntityKey.equals(targetType.getName())) {
                continue;
            }
            DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(linkEntityKey);
            for (SourceRowsGroup entryGroup : billGroup.getChildGroupList()) {
                DynamicObject entryRow = new DynamicObject(entryRows.getDynamicObjectType());
                entryRows.add(entryRow);
                entryRow.set("seq", entryRows.size());
                ExtendedDataEntity row = new ExtendedDataEntity(entryRow);
                row.setValue("ConvertSource", entryGroup.getSourceRows());
                targets.AddExtendedDataEntity(linkEntityKey, row);
            }
        }
    }

    private static SourceRowsGroup groupSourceRows(LinkEntityMap linkEntityMap) {
        SourceRowsGroup groupRoot = new SourceRowsGroup(null);
        for (DynamicObject row : linkEntityMap.getSourceRows()) {
            List<SourceRowsGroupKey> groupKeys = new ArrayList<>();
            for (SourceRowsGroupKeyBuilder builder : linkEntityMap.getSourceRowsGroupKeyBuilders()) {
                groupKeys.add(builder.getFldValues(linkEntityMap.getSrcFldAlias(), row));
            }
            groupRoot.addSourceRow(SourceRowId.create(linkEntityMap, row), groupKeys, row);
        }
        return groupRoot;
    }

    private static DynamicObject newBill(BillEntityType targetType, Object billId) {
        DynamicObject bill = new DynamicObject(targetType);
        bill.set("id", billId);
        return bill;
    }
}
