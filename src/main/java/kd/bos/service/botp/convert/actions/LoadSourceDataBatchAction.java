/*
 * Loads the source rows for one batch of a grouped conversion. A single filter is compiled from
 * the source-row group root, the matching rows are counted and queried, and each row, keyed by its
 * SourceRowId, is handed back into that group tree. The field-property map on the LinkEntityMap is
 * built from the result type only when it is empty. Every row is also passed to the push report,
 * and all rows go to the multi-basedata parameter manager.
 */
package kd.bos.service.botp.convert.actions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.group.SourceRowId;
import kd.bos.service.botp.convert.report.PushReport;
import kd.bos.util.botp.CustomParamsUtil;

public class LoadSourceDataBatchAction extends AbstractConvertAction
{
	private static final Log log = LogFactory.getLog(LoadSourceDataBatchAction.class);

	public LoadSourceDataBatchAction(ConvertContext context, ConvertResultManager resultManager)
	{
		super(context, resultManager);
	}

	@Override
	protected void doAction()
	{
        super.doAction();
		LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
		// The filter covers only the rows under the current group root, so each batch queries its
		// own rows rather than the whole source selection.
		QFilter[] qFilters = new QFilter[] { linkEntityMap.compileQFilter(this.ruleContext, getSourceRowsGroupRoot()) };
		String selectSQLString = linkEntityMap.getSrcSelectString();
		final String entityNumber = this.ruleContext.getContext().getInputArgs().getSourceEntityNumber();
		int count = queryCount(qFilters, entityNumber, selectSQLString);
		// Going over the limit (200000 by default) throws before any row query, and unlike the
		// non-batch action there is no switch that skips this check.
		if(count > getMaxPushRows()){
			String msg = String.format(ResManager.loadKDString("查询到的源单数量超出限制，当前数量为：%1$s，最大数量为：%2$s 。请检查转换规则，避免出现跨实体字段映射。", "LoadSourceDataBatchAction_0", "bos-mservice-botp", new Object[0]),count, getMaxPushRows());
			throw new KDBizException(msg);
		}
		DynamicObjectCollection rows = null;
		ORM orm = ORM.create();
		// The try-with-resources closes the DataSet even if the conversion to a collection throws.
		try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, selectSQLString, qFilters))
		{
			rows = orm.toPlainDynamicObjectCollection(ds);
		}
		DynamicObjectType dType = rows.getDynamicObjectType();
		// A property map already on the LinkEntityMap is kept and used for these rows; a new one
		// is built only when it is empty.
		if (linkEntityMap.getSrcFldPropertys().isEmpty())
		{
			Map<String, DynamicProperty> fldPropertys = buildSourceRowPropsDictionary(dType, linkEntityMap.getSrcFldAlias());
			linkEntityMap.setSrcFldPropertys(fldPropertys);
		}
		Map<SourceRowId, DynamicObject> sourceRowIds = new HashMap<SourceRowId, DynamicObject>();
		for (DynamicObject sourceRow : rows)
		{
			SourceRowId sourceRowId = SourceRowId.create(linkEntityMap, sourceRow);
			// Rows with equal SourceRowId values collapse into one entry, and the last row read
			// wins.
			sourceRowIds.put(sourceRowId, sourceRow);

			//上游单据报表联查
			PushReport.setReportManager(context, resultManager, ruleContext, sourceRow);
		}

		// The group tree receives the whole id-to-row map only after every row has been read.
		getSourceRowsGroupRoot().fillSourceRow(sourceRowIds);
		
		this.ruleContext.getMulbasedataParaManager().collectMulbasedataNumberForLoadSource(linkEntityMap, linkEntityMap.getSrcFldPropertys(), rows);
	}

	private Map<String, DynamicProperty> buildSourceRowPropsDictionary(DynamicObjectType dType, Map<String, String> fldAlias)
	{
		Map<String, DynamicProperty> fldPropertys = new HashMap<String, DynamicProperty>(fldAlias.size());
		for (Map.Entry<String, String> fldAliasItem : fldAlias.entrySet())
		{
			String key = fldAliasItem.getKey();
			String alias = fldAliasItem.getValue();
			DynamicProperty property = dType.getProperty(alias);
			fldPropertys.put(key, property);
		}
		return fldPropertys;
	}

	private int queryCount(QFilter[] qFilters, String entityNumber, String selectSQLString){
		int count = 0;
		ORM orm = ORM.create();
		try {
			count = orm.count(this.getClass().getName(), entityNumber, selectSQLString, qFilters, null,getMaxPushRows() + 1);
		} catch (RuntimeException e) {
			log.error(String.format("[BOTP-LoadSourceDataBatchAction]query sourceBill count error,[entityNumber:%s],[selectSQLString:%s],[qFilters:%s]", entityNumber, selectSQLString, Arrays.toString(qFilters)));
			throw e;
		}
		return count;
	}

	public int getMaxPushRows() {
		Integer maxPushRows = 200000;
		// A blank or missing custom parameter keeps 200000; a value that is not an integer makes
		// Integer.valueOf throw NumberFormatException.
		String pushRows = CustomParamsUtil.getCustomParamsParamByKey("KEY_BOTP_AUTO_PUSH_MAX_ROW_COUNT");
		if (StringUtils.isNotBlank(pushRows)) {
			maxPushRows = Integer.valueOf(pushRows);
		}
		return maxPushRows;
	}
}
