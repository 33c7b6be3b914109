/*
 * Compiles a convert rule against its source and target bill types into what the actions read:
 * the link entity map (source query, selected-row filters, grouping, field maps, link entry
 * mappings), the dependent entity maps (formulas over values of the target row) and the
 * condition compilers. It also registers the project's expression functions with the engine.
 */
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertRuleContext;
import kd.bos.service.botp.convert.func.GetRelationOrg;
import kd.bos.service.botp.convert.mapping.IMappingField;
import kd.bos.service.botp.convert.mapping.MappingCtrlField;
import kd.bos.service.botp.convert.mapping.MappingField;
import kd.bos.service.botp.convert.mapping.MappingPictureField;
import kd.bos.service.botp.convert.mapping.MappingSBillId;
import kd.bos.service.botp.convert.mapping.MappingSId;
import kd.bos.service.botp.convert.mapping.MappingSTableId;
import kd.bos.service.botp.convert.var.IVariableMode;

/**
 * All compiling happens in the constructor, in an order that matters. The link entity map is
 * created first, and conditions and field maps then add their source fields to it. The link entry
 * mappings are looked up among the mapped fields, and the selected-row filters come last. Fields
 * whose formulas read the target row go to a dependent map per target entity instead of the source
 * query.
 */
public class ConvertRuleCompiler {
    static {
        // The function is registered once, when the class loads, so GetRelationOrg is known to
        // expressions evaluated afterwards.
        ExpressionContext.registerFunction(new GetRelationOrg());
    }

    /** A link entry property named "<field>_old" holds the control value of target field <field>. */
    private static final String CTRL_SUFFIX = "_old";

    private final ConvertRuleContext ruleContext;
    private final BillEntityType sourceType;
    private final BillEntityType targetType;
    private final CRExpressionContext expressionContext;
    private final LinkEntityMap linkEntityMap;
    /**
     * Keyed by the name of the target entity that owns the dependent fields, in the order those
     * entities were first met.
     */
    private final Map<String, DependEntityMap> dependEntityMaps = new LinkedHashMap<>();
    private final CRConditionCompiler dataFilterCompiler;
    private final List<CRConditionCompiler> dataFilterCompilers = new ArrayList<>();
    private final List<CRConditionCompiler> advancedCustomFilterCompilers = new ArrayList<>();

    public ConvertRuleCompiler(ConvertRuleContext ruleContext) {
        this.ruleContext = ruleContext;
        ConvertContext context = ruleContext.getContext();
        ConvertRuleElement rule = ruleContext.getRule();
        this.sourceType = context.getSourceMainType();
        this.targetType = context.getTargetMainType();
        this.expressionContext = new CRExpressionContext(context.getOption());
        // A blank source entity key falls back to the source bill's head, and the target key below
        // does the same.
        String sourceKey = StringUtils.isBlank(rule.getLinkEntityPolicy().getSourceEntityKey()) ? sourceType.getName()
                : rule.getLinkEntityPolicy().getSourceEntityKey();
        String targetKey = StringUtils.isBlank(rule.getLinkEntityPolicy().getTargetEntityKey()) ? targetType.getName()
                : rule.getLinkEntityPolicy().getTargetEntityKey();
        // The last argument is true when targetKey names an entry of the target rather than its
        // head.
        this.linkEntityMap = new LinkEntityMap(sourceType, sourceKey, targetKey, !targetKey.equals(targetType.getName()));
        this.dataFilterCompiler = compileCondition(rule.getFilterPolicy().getExpression());
        // Each advanced condition and each custom filter gets its own compiler, kept in list
        // order.
        rule.getFilterPolicy().getAdvConditions().forEach(e -> dataFilterCompilers.add(compileCondition(e)));
        rule.getFilterPolicy().getCustomFilters().forEach(e -> advancedCustomFilterCompilers.add(compileCondition(e)));
        for (FieldMapItem item : rule.getFieldMaps()) {
            compileFieldMap(item);
        }
        // compileLink runs after the field maps because it searches the mapped fields for the
        // targets of control properties; run earlier, it would find none.
        compileLink(sourceKey, targetKey);
        linkEntityMap.compileQFilters(ruleContext.getSelectedRows());
    }

    private CRConditionCompiler compileCondition(String expression) {
        List<IVariableMode> vars = new ArrayList<>();
        // A blank expression adds no fields and yields a compiler whose executers pass every row.
        if (!StringUtils.isBlank(expression)) {
            for (String var : ExprParser.getVariables(ExprParser.parse(expression))) {
                vars.add(linkEntityMap.addField(var, true));
            }
        }
        return new CRConditionCompiler(expression, vars, ruleContext.getMulbasedataParaManager(), expressionContext);
    }

    private void compileFieldMap(FieldMapItem item) {
        DynamicProperty targetProp = (DynamicProperty) targetType.findProperty(item.getTargetFieldKey());
        // An unknown target field stops the whole compile with a KDBizException naming the key.
        if (targetProp == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("目标单没有字段%s。", "ConvertRuleCompiler_0", "bos-mservice-botp"),
                    item.getTargetFieldKey()));
        }
        EntityType owner = (EntityType) targetProp.getParent();
        Expr expr = item.getFormula() == null ? null : ExprParser.parse(item.getFormula());
        // Picture fields get MappingPictureField and every other field gets MappingField, both set
        // up from the same item, property, parsed formula and context.
        IMappingField field = (targetProp instanceof PictureProp ? new MappingPictureField() : new MappingField())
                .init(item, targetProp, expr, expressionContext);
        Set<String> vars = expr == null ? null : ExprParser.getVariables(expr);
        // A formula becomes dependent when at least one variable is not a source property but is a
        // property of the field's own entity. For example, in "qty * price" with price only on the
        // target entry, the field joins that entry's dependent map.
        if (vars != null && vars.stream().anyMatch(v -> sourceType.findProperty(v) == null && owner.getProperties().get(v) != null)) {
            DependEntityMap dependMap = dependEntityMaps.computeIfAbsent(owner.getName(), k -> new DependEntityMap());
            // Every property of the owner is registered by name, so the formula can read any of
            // them from the target row; a second dependent field on the same entity puts the same
            // entries again.
            for (IDataEntityProperty prop : owner.getProperties()) {
                dependMap.getSrcFldPropertys().put(prop.getName(), (DynamicProperty) prop);
            }
            dependMap.getTargetFields().computeIfAbsent(owner, k -> new ArrayList<>()).add(field);
            // A dependent field adds none of its variables to the source query.
            return;
        }
        // Without a formula the source field key is queried; with one, each of its variables is.
        if (vars == null) {
            linkEntityMap.addField(item.getSourceFieldKey(), false);
        } else {
            vars.forEach(v -> linkEntityMap.addField(v, false));
        }
        linkEntityMap.getTargetFields().computeIfAbsent(owner, k -> new ArrayList<>()).add(field);
    }

    private void compileLink(String sourceKey, String targetKey) {
        EntityType targetLinkEntity = targetType.getAllEntities().get(targetKey);
        // Only the first LinkEntryProp of the target link entity is compiled: the return below
        // ends the loop, and an entity with none leaves the link unset.
        for (IDataEntityProperty prop : targetLinkEntity.getProperties()) {
            if (!(prop instanceof LinkEntryProp)) {
                continue;
            }
            LinkEntryType linkType = (LinkEntryType) ((LinkEntryProp) prop).getItemType();
            Long tableId = EntityMetadataCache.getTableId(sourceType.getName(), sourceKey);
            // Three fixed mappings fill the link row: stableid with the source entity's table id,
            // sbillid with the source "id", and sid with the source row id key.
            linkEntityMap.setLink((LinkEntryProp) prop, new MappingSTableId(linkType.getProperty("stableid"), tableId),
                    new MappingSBillId(linkType.getProperty("sbillid"), "id"), new MappingSId(linkType.getProperty("sid"), linkEntityMap.getSourceRowIdKey()));
            for (IDataEntityProperty linkProp : linkType.getProperties()) {
                if (linkProp.getName().endsWith(CTRL_SUFFIX)) {
                    // A property named "qty_old" gives the control field key "qty".
                    String ctrlFieldKey = linkProp.getName().substring(0, linkProp.getName().length() - CTRL_SUFFIX.length());
                    MappingField mapping = null;
                    // Only the plain mapped fields are searched, not the dependent ones. When
                    // several map the same target the last one wins, and when none does the
                    // control field gets a null mapping.
                    for (List<IMappingField> fields : linkEntityMap.getTargetFields().values()) {
                        for (IMappingField field : fields) {
                            if (field.getTargetProperty().getName().equals(ctrlFieldKey)) {
                                mapping = (MappingField) field;
                            }
                        }
                    }
                    linkEntityMap.getMappingCtrlFields().add(new MappingCtrlField((DynamicProperty) linkProp, ctrlFieldKey, mapping));
                }
            }
            return;
        }
    }

    public LinkEntityMap getLinkEntityMap() {
        return linkEntityMap;
    }

    public Map<String, DependEntityMap> getDependEntityMaps() {
        return dependEntityMaps;
    }

    public CRConditionCompiler getDataFilterCompiler() {
        return dataFilterCompiler;
    }

    public List<CRConditionCompiler> getDataFilterCompilers() {
        return dataFilterCompilers;
    }

    public List<CRConditionCompiler> getAdvancedCustomFilterCompilers() {
        return advancedCustomFilterCompilers;
    }
}
