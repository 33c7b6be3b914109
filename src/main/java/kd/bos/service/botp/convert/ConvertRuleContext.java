/*
 * The context of the rule being applied: the rule, its compiled form, its plug-ins, the selected
 * rows and the helpers that the actions share.
 */
package kd.bos.service.botp.convert;

import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.mulbasefunpara.MulbasedataParaManager;
import kd.bos.service.botp.convert.plugin.ConvertPlugInProxy;
import kd.bos.service.botp.convert.report.IBuildDetailReport;
import kd.bos.service.botp.convert.report.SrcRowReportBuilder;

/**
 * Built once per conversion by ConvertService from the shared ConvertContext and the loaded rule,
 * then passed to every action.
 */
public class ConvertRuleContext {
    private final ConvertContext context;
    private final ConvertRuleElement rule;
    private final ConvertPlugInProxy plugInProxy;
    /**
     * These helpers are created once for each rule context, so every action of one conversion
     * works on the same instances.
     */
    private final BasedataVersionManager basedataVersionManager = new BasedataVersionManager();
    private final MulbasedataParaManager mulbasedataParaManager = new MulbasedataParaManager();
    private final ConvertRuleCompiler ruleCompiler;

    public ConvertRuleContext(ConvertContext context, ConvertRuleElement rule) {
        this.context = context;
        this.rule = rule;
        // The plug-in proxy is built from the rule's plug-in list when the context is constructed.
        this.plugInProxy = new ConvertPlugInProxy(rule.getPlugins());
        // The compiler is created last and receives this context, so the context, the rule and the
        // plug-in proxy are already set when it is constructed.
        this.ruleCompiler = new ConvertRuleCompiler(this);
    }

    public ConvertContext getContext() {
        return context;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public ConvertRuleCompiler getRuleCompiler() {
        return ruleCompiler;
    }

    public ConvertPlugInProxy getPlugInProxy() {
        return plugInProxy;
    }

    public BasedataVersionManager getBasedataVersionManager() {
        return basedataVersionManager;
    }

    public MulbasedataParaManager getMulbasedataParaManager() {
        return mulbasedataParaManager;
    }

    /**
     * Assumes the input args are PushArgs; any other ConvertArgs throws ClassCastException here.
     * The list returned is the args' own selection.
     */
    public List<ListSelectedRow> getSelectedRows() {
        return ((PushArgs) context.getInputArgs()).getSelectedRows();
    }

    /**
     * Every call returns a new SrcRowReportBuilder over the compiler's link entity map.
     */
    public IBuildDetailReport getSrcRowReportBuilder(EntityType srcLinkEntity) {
        return new SrcRowReportBuilder(ruleCompiler.getLinkEntityMap());
    }
}
