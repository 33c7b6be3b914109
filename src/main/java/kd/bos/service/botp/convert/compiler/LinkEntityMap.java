/*
 * The compiled link between the source link entity and the target link entity. It holds the
 * source fields to query (key, path and alias; the bill id "id" and, for an entry, "<entry>.id"
 * always), the filters from the selected rows, the grouping into target bills (by source bill) and
 * target rows (by source row), the target field maps, and the link entry mappings. The source rows
 * loaded and their properties are kept here for the actions that follow.
 */
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertRuleContext;
import kd.bos.service.botp.convert.group.SourceRowId;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.botp.convert.group.SourceRowsGroupKeyBuilder;
import kd.bos.service.botp.convert.mapping.MappingCtrlField;
import kd.bos.service.botp.convert.mapping.MappingSBillId;
import kd.bos.service.botp.convert.mapping.MappingSId;
import kd.bos.service.botp.convert.mapping.MappingSTableId;
import kd.bos.service.botp.convert.query.BotpQueryImpl;
import kd.bos.service.botp.convert.query.BotpQueryParameter;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

public class LinkEntityMap extends DependEntityMap {
    private final BillEntityType sourceType;
    private final String sourceLinkEntityKey;
    private final String targetLinkEntityKey;
    private final Map<String, String> srcFldAlias = new LinkedHashMap<>();
    private final Map<String, String> srcFldPaths = new LinkedHashMap<>();
    private final Set<String> rowIdSelectKeys = new LinkedHashSet<>();
    private final Map<EntityType, List<IVariableMode>> sourceFields = new LinkedHashMap<>();
    private final List<DynamicObject> sourceRows = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<SourceRowsGroupKeyBuilder> groupKeyBuilders = new ArrayList<>();
    private final List<MappingCtrlField> mappingCtrlFields = new ArrayList<>();
    private LinkEntryProp linkEntryProp;
    private MappingSTableId mappingSTableId;
    private MappingSBillId mappingSBillId;
    private MappingSId mappingSId;
    private boolean conditionReadsMulBasedata;

    LinkEntityMap(BillEntityType sourceType, String sourceLinkEntityKey, String targetLinkEntityKey, boolean targetLinkIsEntry) {
        this.sourceType = sourceType;
        this.sourceLinkEntityKey = sourceLinkEntityKey;
        this.targetLinkEntityKey = targetLinkEntityKey;
        addField("id", true);
        addField(getSourceRowIdKey(), true);
        groupKeyBuilders.add(new SourceRowsGroupKeyBuilder("id"));
        if (targetLinkIsEntry) {
            groupKeyBuilders.add(new SourceRowsGroupKeyBuilder(getSourceRowIdKey()));
        }
    }

    /** The field key of the source row id: "id" for the bill head, "<entry>.id" for an entry. */
    public String getSourceRowIdKey() {
        return sourceLinkEntityKey.equals(sourceType.getName()) ? "id" : sourceLinkEntityKey + ".id";
    }

    /** Adds a source field to the query (and, when rowIdSelect, to the row-id query); returns its variable. */
    SourceFieldVariable addField(String key, boolean rowIdSelect) {
        if (rowIdSelect) {
            rowIdSelectKeys.add(key);
        }
        int dot = key.lastIndexOf('.');
        String name = key.substring(dot + 1);
        EntityType owner = dot > 0 ? sourceType.getAllEntities().get(key.substring(0, dot)) : null;
        for (EntityType entity : sourceType.getAllEntities().values()) {
            if (owner == null && entity.getProperties().get(name) != null) {
                owner = entity;
            }
        }
        IDataEntityProperty prop = owner == null ? null : owner.getProperties().get(name);
        if (prop == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("源单没有字段%s。", "LinkEntityMap_0", "bos-mservice-botp"), key));
        }
        SourceFieldVariable var = new SourceFieldVariable(key, prop);
        conditionReadsMulBasedata |= rowIdSelect && prop instanceof MulBasedataProp;
        if (!srcFldPaths.containsKey(key)) {
            String path = owner == sourceType ? name : owner.getName() + "." + name;
            srcFldPaths.put(key, prop instanceof MulBasedataProp ? path + ".fbasedataid.number" : path);
            srcFldAlias.put(key, key.replace('.', '_'));
            sourceFields.computeIfAbsent(owner, k -> new ArrayList<>()).add(var);
        }
        return var;
    }

    /** Filters the source rows to those the user selected: entry rows when every selected row names one of the link entity, else bills. */
    void compileQFilters(List<ListSelectedRow> selectedRows) {
        boolean byEntry = !selectedRows.isEmpty() && !"id".equals(getSourceRowIdKey());
        for (ListSelectedRow row : selectedRows) {
            byEntry = byEntry && sourceLinkEntityKey.equals(row.getEntryEntityKey()) && row.getEntryPrimaryKeyValue() != null;
        }
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : selectedRows) {
            ids.add(byEntry ? row.getEntryPrimaryKeyValue() : row.getPrimaryKeyValue());
        }
        qFilters.add(new QFilter(byEntry ? getSourceRowIdKey() : "id", "in", ids));
    }

    /** The filter of the source rows under one group tree. */
    public QFilter compileQFilter(ConvertRuleContext ruleContext, SourceRowsGroup groupRoot) {
        Set<Object> ids = new LinkedHashSet<>();
        for (SourceRowId sourceRowId : groupRoot.getSourceRowIds()) {
            ids.add(sourceRowId.getRowId());
        }
        return new QFilter(getSourceRowIdKey(), "in", ids);
    }

    void setLink(LinkEntryProp linkEntryProp, MappingSTableId mappingSTableId, MappingSBillId mappingSBillId, MappingSId mappingSId) {
        this.linkEntryProp = linkEntryProp;
        this.mappingSTableId = mappingSTableId;
        this.mappingSBillId = mappingSBillId;
        this.mappingSId = mappingSId;
    }

    private String select(Iterable<String> keys) {
        List<String> items = new ArrayList<>();
        for (String key : keys) {
            items.add(srcFldPaths.get(key) + " as " + srcFldAlias.get(key));
        }
        return String.join(",", items);
    }

    public String getSrcSelectString() {
        return select(srcFldPaths.keySet());
    }

    public String getSrcRowIdSelectString() {
        return select(rowIdSelectKeys);
    }

    /**
     * A condition on a multi-select field sees the row-id query give one row per value: the values
     * of every row are collected first, so that each of those rows is judged on all of them.
     */
    public void collectMulbasedataNumber(ConvertRuleContext ruleContext, QFilter[] qFilters) {
        if (!conditionReadsMulBasedata) {
            return;
        }
        DynamicObjectCollection rows = new BotpQueryImpl().query(new BotpQueryParameter(sourceType.getName(), getSrcRowIdSelectString(), new HashMap<>()), qFilters);
        Map<String, DynamicProperty> props = new HashMap<>();
        for (String key : rowIdSelectKeys) {
            props.put(key, rows.getDynamicObjectType().getProperty(srcFldAlias.get(key)));
        }
        ruleContext.getMulbasedataParaManager().collectMulbasedataNumberForLoadSource(this, props, rows);
    }

    public BotpQueryParameter getQueryParameter() {
        Map<String, BasedataProp> refIdProps = new LinkedHashMap<>();
        for (List<IVariableMode> vars : sourceFields.values()) {
            for (IVariableMode var : vars) {
                SourceFieldVariable field = (SourceFieldVariable) var;
                if (field.getSourceField() instanceof BasedataProp) {
                    refIdProps.put(srcFldAlias.get(field.getVar()), (BasedataProp) field.getSourceField());
                }
            }
        }
        return new BotpQueryParameter(sourceType.getName(), getSrcSelectString(), refIdProps);
    }

    public void setSrcFldPropertys(Map<String, DynamicProperty> srcFldPropertys) {
        this.srcFldPropertys = srcFldPropertys;
    }

    public Map<String, String> getSrcFldAlias() {
        return srcFldAlias;
    }

    public Map<EntityType, List<IVariableMode>> getSourceFields() {
        return sourceFields;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<SourceRowsGroupKeyBuilder> getSourceRowsGroupKeyBuilders() {
        return groupKeyBuilders;
    }

    public String getSourceLinkEntityKey() {
        return sourceLinkEntityKey;
    }

    public String getTargetLinkEntityKey() {
        return targetLinkEntityKey;
    }

    public LinkEntryProp getLinkEntryProp() {
        return linkEntryProp;
    }

    public List<MappingCtrlField> getMappingCtrlFields() {
        return mappingCtrlFields;
    }

    public MappingSTableId getMappingSTableId() {
        return mappingSTableId;
    }

    public MappingSBillId getMappingSBillId() {
        return mappingSBillId;
    }

    public MappingSId getMappingSId() {
        return mappingSId;
    }
}
