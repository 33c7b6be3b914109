/*
 * Filters the source rows held by the rule's link entity map through the rule's data conditions,
 * before any mapping happens. If no source rows were fetched, it reports a break and stops at
 * once. Otherwise it chooses the condition compilers: the data filter list when advanced
 * conditions are on; otherwise the advanced custom filters if there are any; otherwise the single
 * data filter compiler. Every row is added to the report, and a row is kept only when it passes
 * every compiler. After the after-get-source-data plugin event, the link map's source rows are
 * replaced with the event's row list.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.report.IBuildDetailReport;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 运行数据条件
 * 执行过程中，对源单数据进行筛选
 * 执行前，从源单获取的综合数据行，
 * 执行后，过滤后的符合条件的数据行
 */
public class RunDataConditionAction extends AbstractConvertAction {

	private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";
	/**
	 * Lazily cached; null means the custom parameter has not been read yet.
	 */
	private Boolean outFormula = null;

	private boolean isOutFormula() {

		if (outFormula == null) {
			// Read once from the input custom parameters. If it is missing, the flag is false;
			// otherwise Boolean.valueOf applies, so only "true" in any letter case gives true. For
			// example, "yes" gives false.
			String paramValue = getContext().getInputArgs().getCustomParams().get("botp_outformula");
			if (paramValue == null) {
				outFormula = false;
			} else {
				outFormula = Boolean.valueOf(paramValue);
			}
		}
		
		return outFormula;
	}

	public RunDataConditionAction(ConvertContext context, ConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	protected void doAction() {
		super.doAction();

		ConvertReportManager reportManager = this.resultManager.getReporter();

		LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();

		Map<String, DynamicProperty> fldProperties = linkEntityMap.getSrcFldPropertys();
		// The source entity that rows are linked on. It selects the report builder and decides
		// which no-data message is used.
		EntityType linkEntity = this.context.getSourceMainType().getAllEntities().get(linkEntityMap.getSourceLinkEntityKey());
		IBuildDetailReport reportBuilder = this.ruleContext.getSrcRowReportBuilder(linkEntity);

		if (linkEntityMap.getSourceRows().isEmpty()) {
			this.setSkipNextAction(true);
			String failMessage = null;
			// When the link entity is an entry marked as must-input, the message names that entry
			// by its display name; every other case uses the plain message.
			if (linkEntity instanceof EntryType && ((EntryType) linkEntity).isMustIuput()) {
				failMessage = String.format(
						ResManager.loadKDString("根据传入的源单内码，没有取到源单数据，可能是%s没有记录", "RunDataConditionAction_0",
								BOS_MSERVICE_BOTP),
						linkEntity.getDisplayName().toString());
			} else {
				failMessage = ResManager.loadKDString("根据传入的源单内码，没有取到源单数据",
						"RunDataConditionAction_1", BOS_MSERVICE_BOTP);
			}
			this.resultManager.getReporter().addBreakMessage(this.ruleContext.getRule(), failMessage);
			// Returning here skips filtering and the plugin event, and leaves the source rows
			// (already empty) untouched.
			return;
		}
		
		// Receives only the rows that passed every condition. It is passed to the plugin event
		// below.
		List<DynamicObject> sourceRows = new  ArrayList<DynamicObject>(16);

		// The advanced-condition setting takes precedence. The custom filters are used only when
		// it is off and their list is non-empty.
		if (this.ruleContext.getRule().getFilterPolicy().getAdvCondition()) {
			List<CRConditionCompiler> crConditionCompilers = this.ruleContext.getRuleCompiler()
					.getDataFilterCompilers();
			runCondition(sourceRows, fldProperties, crConditionCompilers, linkEntityMap, reportManager, reportBuilder);
		} else {
			List<CRConditionCompiler> advancedCustomFilterCompilers = this.ruleContext.getRuleCompiler().getAdvancedCustomFilterCompilers();
			if (CollectionUtils.isNotEmpty(advancedCustomFilterCompilers)) {
				runCondition(sourceRows, fldProperties, advancedCustomFilterCompilers, linkEntityMap, reportManager, reportBuilder);
			} else {
				CRConditionCompiler rowCondCompiler = this.ruleContext.getRuleCompiler().getDataFilterCompiler();
				List<CRConditionCompiler> rowCondCompilers = new ArrayList<CRConditionCompiler>(1);
				// The single compiler is wrapped in a one-element list, so all three branches
				// share runCondition.
				rowCondCompilers.add(rowCondCompiler);
				runCondition(sourceRows, fldProperties, rowCondCompilers, linkEntityMap, reportManager, reportBuilder);
	
			}
		}
		
		// 数据过滤后插件
		AfterGetSourceDataEventArgs eventArgs = new AfterGetSourceDataEventArgs(sourceRows, fldProperties);
		this.ruleContext.getPlugInProxy().fireAfterGetSourceData(eventArgs);
		
		// Checked after the plugin event, so it reflects the list as the event left it. There is
		// no return, so the source rows are still replaced below even when empty.
		if (sourceRows.isEmpty()) {
			this.setSkipNextAction(true);
			String failMessage = ResManager.loadKDString("不符合转换规则的数据筛选条件", "RunDataConditionAction_5", BOS_MSERVICE_BOTP);
			this.resultManager.getReporter().addBreakMessage(this.ruleContext.getRule(), failMessage);
		}
		// 替换源行对象
		linkEntityMap.getSourceRows().clear();
		linkEntityMap.getSourceRows().addAll(eventArgs.getSourceRows());
	}

	private void runCondition(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties,
			List<CRConditionCompiler> rowCondCompilers, LinkEntityMap linkEntityMap, ConvertReportManager reportManager,
			IBuildDetailReport reportBuilder) {
		// Every source row is recorded as a link row in the report before it is evaluated, whether
		// or not it is kept.
		for (DynamicObject sourceRow : linkEntityMap.getSourceRows()) {
			reportBuilder.addLinkRow(reportManager, fldProperties, sourceRow);

			// Starts true, so a row is kept if the compiler list is empty, as in BigDataPushAction.
			// It becomes false when a compiler fails.
			boolean flag = true;

			for (CRConditionCompiler rowCondCompiler : rowCondCompilers) {
				// The value functions are rebound on the expression, grid-filter and
				// custom-expression executers before each evaluation, for every row and every
				// compiler.
				this.ruleContext.getBasedataVersionManager().setGetValueFuncToValueModel(fldProperties,
						rowCondCompiler.getExpressionExecuter());
				this.ruleContext.getBasedataVersionManager().setGetValueFuncToValueModel(fldProperties,
						rowCondCompiler.getGridFilterExecuter());
				this.ruleContext.getBasedataVersionManager().setGetValueFuncToValueModel(fldProperties,
						rowCondCompiler.getCustExpressionExecuter());
				// executeCondition:条件过滤
				if (!rowCondCompiler.executeCondition(fldProperties, sourceRow)) {
					String failMessage = rowCondCompiler.buildFailMessage(fldProperties, sourceRow, isOutFormula());
					reportBuilder.addErrorReport(reportManager, fldProperties, sourceRow, failMessage);
					flag = false;
					break;
				} else {
					flag = true;
				}
			}
			// Only rows that passed every compiler are collected.
			if (flag) {
				sourceRows.add(sourceRow);
			}
		}
	}
}
