/*
 * Loads the source rows for a conversion. After the base action runs, plugins may adjust the
 * select string and filters; the matching source rows are then counted, and the load is refused
 * with a localized message when the count passes the row limit. Otherwise the rows are queried
 * through one of three paths. The rows, and a key-to-property map built from their type, replace
 * what the rule's LinkEntityMap held and are then passed to the multi-basedata parameter manager
 * and the push report. The row limit comes from a rule option, and whether it applies comes from a
 * tenant-prefixed system property.
 */
package kd.bos.service.botp.convert.actions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QFilter;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.query.BotpQueryImpl;
import kd.bos.service.botp.convert.report.PushReport;
import kd.bos.xdb.hint.ShardingHintContext;

public class LoadSourceDataAction extends AbstractConvertAction
{
	private static final Log logger = LogFactory.getLog(LoadSourceDataAction.class);
	private static final int MAX_PUSH_ROWS = 20000;
	private static final String OP_NAME_MAX_PUSH_ROWS = "bos_max_push_rows"; // 取自转换规则选项控制。



	private static final String OP_NAME_LIMIT_MAX_ROWS = "bos_push_limit_max_rows"; // 取自租户级系统属性。
	private static final String QUERY_HAS_BASEDATA_ENABLE = "query_has_basedata_enable"; // 是否开启基础资料分表优化拉数。

	public int getMaxPushRows()
	{
		// The option is read as text with "20000" as the default; a value that is not an integer
		// makes parseInt throw NumberFormatException.
		String rows = getContext().getOption().getVariableValue(OP_NAME_MAX_PUSH_ROWS, String.valueOf(MAX_PUSH_ROWS));
		return Integer.parseInt(rows);
	}

	//下推BOS_可通过系统属性“租户编号_bos_push_limit_max_rows”配置是否限制下推数据量，未配置时默认为开启。true=开启           false=关闭
	public boolean isLimitMaxRows()
	{
		//下推BOS_租户级配置开关
		String tenantCode = RequestContext.get().getTenantCode(); // 租户编号
		// The key is the tenant code, an underscore and the suffix, so tenant "t1" reads
		// "t1_bos_push_limit_max_rows"; a missing or blank value keeps the limit on, and any text
		// other than "true" (case ignored) turns it off.
		String paramValue = System.getProperty(String.format("%s_%s", tenantCode, OP_NAME_LIMIT_MAX_ROWS));
		if (StringUtils.isBlank(paramValue))
		{
			return true;
		}
		return Boolean.parseBoolean(paramValue);
	}

	//判断转换规则是否设置为只读取单据表
	public boolean isOnlyReadBillTable()
	{
		// Only the exact lowercase text "true" enables bill-table-only reading; every other value
		// leaves it off.
		return StringUtils.equals("true", getRuleContext().getRule().getOptionPolicy().getOnlyReadBillTable());
	}


	public LoadSourceDataAction(ConvertContext context, ConvertResultManager resultManager)
	{
		super(context, resultManager);
	}

	@Override
	protected void doAction()
	{
		super.doAction();
		loadSourceRows();
	}

	private void loadSourceRows()
	{
		LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
		// 下推执行前参数确认
		BeforeGetSourceDataEventArgs beforeEventArgs = new BeforeGetSourceDataEventArgs(
				linkEntityMap.getSrcSelectString(), linkEntityMap.getQFilters());
		// Plugins may replace the select string and filters here, and every later step uses the
		// values read back from the event args rather than those held by the LinkEntityMap.
		this.ruleContext.getPlugInProxy().fireBeforeGetSourceData(beforeEventArgs);
		String selectSQLString = beforeEventArgs.getSelectSQL();
		final QFilter[] qFilters = beforeEventArgs.getQFilters().toArray(new QFilter[linkEntityMap.getQFilters().size()]);
		String entityNumber = this.ruleContext.getContext().getInputArgs().getSourceEntityNumber();
        // 计算数量
        int count = queryCount(qFilters, entityNumber, selectSQLString);
        // The count is run with one more than the maximum as its bound, so a count above the
        // maximum means at least one row too many; with the switch off, the count still runs but
        // its result is ignored.
        if(isLimitMaxRows() && count > getMaxPushRows()){
            StringBuilder sBuilder = new StringBuilder();
            // Draw and SpecDraw get a single sentence, while other operation types get a sentence
            // followed by four numbered suggestions joined with CRLF.
            if(getContext().getConvertOpType() == ConvertOpType.Draw
                    || getContext().getConvertOpType() == ConvertOpType.SpecDraw){
            	// The count minus one fills both placeholders, so with the default 20000 and a
            	// returned count of 20001 the message shows 20000 twice.
            	sBuilder.append(String.format(
            	        ResManager.loadKDString("您选择的单据数据量过大，超过（%1s行），超出系统处理能力，建议分多次转换，每次%2s行以内。", "LoadSourceDataAction_5", "bos-mservice-botp", new Object[0]),
                        count - 1, count - 1));
            } else {
            	sBuilder.append(String.format(
            	        ResManager.loadKDString("您选择一次转换的数据量过大，超过（%s行），超出系统处理能力，建议按如下方式调整：", "LoadSourceDataAction_1", "bos-mservice-botp", new Object[0]),
                        count - 1));
                sBuilder.append("\r\n").append(String.format(
                        ResManager.loadKDString("1.分多次转换，每次%s行以内；", "LoadSourceDataAction_2", "bos-mservice-botp", new Object[0]),
                        getMaxPushRows()));
                sBuilder.append("\r\n").append(ResManager.loadKDString("2.修改转换规则，勾选【自动保存】选项，系统将自动分批处理；", "LoadSourceDataAction_3", "bos-mservice-botp", new Object[0]));
                sBuilder.append("\r\n").append(ResManager.loadKDString("3.改用下推并保存(pushandsave)操作，系统将自动分批处理；", "LoadSourceDataAction_4", "bos-mservice-botp", new Object[0]));
				sBuilder.append("\r\n").append(ResManager.loadKDString("4.请检查转换规则的字段映射，目标单的一个实体是否配置了源单的不同单据体的字段，目标单的一个实体只允许配置源单的同一个单据体的字段；", "LoadSourceDataAction_6", "bos-mservice-botp", new Object[0]));
            }
			logger.info("selectSQLString：" + selectSQLString);
			// Throwing here stops the action before any row query, so the LinkEntityMap keeps the
			// rows and properties it held before.
			throw new KDBizException(sBuilder.toString());
		}
		DynamicObjectCollection rows = queryData(linkEntityMap, qFilters, entityNumber, selectSQLString);
		// Clearing before adding leaves only this load's rows in the list; the property map below
		// is replaced the same way.
		linkEntityMap.getSourceRows().clear();
		linkEntityMap.getSourceRows().addAll(rows);
		DynamicObjectType dType = rows.getDynamicObjectType();
		// The properties are looked up on the query result's own type, so this step must follow
		// the query.
		Map<String,DynamicProperty> fldPropertys = buildSourceRowPropsDictionary(dType, linkEntityMap.getSrcFldAlias());
		linkEntityMap.getSrcFldPropertys().clear();
		linkEntityMap.getSrcFldPropertys().putAll(fldPropertys);
		// Both LinkEntityMap collections are filled before this call, and it receives the same
		// rows and property map.
		this.ruleContext.getMulbasedataParaManager().collectMulbasedataNumberForLoadSource(linkEntityMap, fldPropertys, rows);

		//上游单据报表联查
		PushReport.setReportManager(context, resultManager, ruleContext, rows);
	}

    private int queryCount(QFilter[] qFilters, String entityNumber, String selectSQLString){
		int count = 0;
		ORM orm = ORM.create();
		try {
            // The last argument passes getMaxPushRows() + 1 as a bound; a failure is logged with
            // the entity, select string and filters, then rethrown wrapped in a new
            // RuntimeException.
            count = orm.count(this.getClass().getName(), entityNumber, selectSQLString, qFilters, null,getMaxPushRows() + 1);
        } catch (RuntimeException e) {
			logger.error(String.format("[BOTP-LoadSourceDataAciton]下推检索源单count出错,[entityNumber:%s],[selectSQLString:%s],[qFilters:%s]", entityNumber, selectSQLString, Arrays.toString(qFilters)));
			throw new RuntimeException(e);
		}
        return count;
    }

	//下推BOS_取数优化
	private DynamicObjectCollection queryData(LinkEntityMap linkEntityMap, QFilter[] qFilters, String entityNumber, String selectSQLString) {
		DynamicObjectCollection rows = null;
		// The two optimized paths are taken only when the rule reads the bill table only and the
		// query parameter has reference id properties; otherwise a plain ORM query runs.
		if (isOnlyReadBillTable() && !linkEntityMap.getQueryParameter().getQueryRefIdProps().isEmpty()) {
			// With the custom parameter on, BotpQueryImpl runs the whole query; with it off,
			// queryHasBasedata runs the ORM query under a sharding hint.
			if (isQueryHasBasedata()) {
				//开启基础资料取数优化时，由BotpQueryImpl查询源单数据
				BotpQueryImpl botpQueryExecuter = new BotpQueryImpl();
				rows = botpQueryExecuter.query(linkEntityMap.getQueryParameter(), qFilters);
			} else {
				rows = queryHasBasedata(linkEntityMap, qFilters, entityNumber, selectSQLString);
			}
		} else {
			ORM orm = ORM.create();
			// The DataSet is closed on both paths; if the conversion already threw, a failure while
			// closing is attached as a suppressed exception so the first error is the one raised.
			try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, selectSQLString, qFilters)) {
                rows = orm.toPlainDynamicObjectCollection(ds);
            } catch (RuntimeException e) {
				// Only runtime exceptions are logged and wrapped here; other Throwables pass
				// through unchanged.
				logger.error(String.format("[BOTP-LoadSourceDataAciton]下推检索源单数据出错,[entityNumber:%s],[selectSQLString:%s],[qFilters:%s]", entityNumber, selectSQLString, Arrays.toString(qFilters)));
				throw new RuntimeException(e);
			}
		}
		return rows;
	}

	private DynamicObjectCollection queryHasBasedata(LinkEntityMap linkEntityMap, QFilter[] qFilters, String entityNumber, String selectSQLString) {
		logger.debug("执行基础资料分表时取数的优化逻辑。");

		ShardingHintContext hintContext = null;
		if (!linkEntityMap.getQueryParameter().getQueryRefIdProps().isEmpty()) {
			logger.debug("执行基础资料分表时取数的优化逻辑，统计基础资料不为空");
			//查询源单引用的基础资料ID，对第一个分表的基础资料设置分片提示
			BotpQueryImpl botpQuery = new BotpQueryImpl();
			//获取基础资料ID
			Map<String, Set<Object>> queryBaseIds = botpQuery.queryBaseIds(linkEntityMap.getQueryParameter(), qFilters);
			for (Map.Entry<String, Set<Object>> entry : queryBaseIds.entrySet()) {
				String keyEntityNumber = entry.getKey();
				IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(keyEntityNumber);
				// Entity numbers with no metadata are skipped.
				if(null != dataEntityType){
					String keyTable =dataEntityType.getAlias();
					if (ShardingHinter.isSharding(keyTable)) {
						hintContext = ShardingHinter.tryHint(dataEntityType, entry.getValue().toArray());
						break;
					}

				}
			}
		}
		if(null != hintContext){
			// The hint is set before the query so that it applies to it, and the finally below
			// closes it even when the query fails; if no sharded entity was found, the query runs
			// without a hint.
			hintContext.set();
		}

		DynamicObjectCollection rows = null;
		ORM orm = ORM.create();
		try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, selectSQLString, qFilters)) {
            rows = orm.toPlainDynamicObjectCollection(ds);
        } catch (RuntimeException e) {
			logger.error(String.format("[BOTP-LoadSourceDataAciton]下推检索源单数据出错,[entityNumber:%s],[selectSQLString:%s],[qFilters:%s]", entityNumber, selectSQLString, Arrays.toString(qFilters)));
			throw new RuntimeException(e);
		}finally {
			if(null != hintContext){
				hintContext.close();
			}
		}
		return rows;
	}

	/**
	 * 是否对源单基础资料的取数进行优化
	 *
	 * @return 是否优化
	 */
	private boolean isQueryHasBasedata() {
		boolean checkParamFlag = false;
		try {
			ParameterReaderServiceImpl service = new ParameterReaderServiceImpl();
			Set<String> set = new HashSet<>(1);
			set.add(QUERY_HAS_BASEDATA_ENABLE);
			CustomParam customParam = new CustomParam(set);
			Map<String, String> map = service.loadCustomParameterFromCache(customParam);
			// A missing map or key leaves the flag false, and any exception while reading is
			// logged and also yields false, so the hinted ORM path is the default.
			if (map != null && map.get(QUERY_HAS_BASEDATA_ENABLE) != null) {
				checkParamFlag = Boolean.parseBoolean(map.get(QUERY_HAS_BASEDATA_ENABLE));
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return checkParamFlag;
	}

	private Map<String,DynamicProperty> buildSourceRowPropsDictionary(DynamicObjectType dType, Map<String,String> fldAlias)
	{
		// Each key of fldAlias maps to the result-type property named by that key's alias; for
		// example, key "billno" with alias "f1" gets dType's property "f1".
		Map<String,DynamicProperty> fldPropertys = new  HashMap<String,DynamicProperty>(fldAlias.size());
		for(Map.Entry<String,String> fldAliasItem : fldAlias.entrySet()){
			String key = fldAliasItem.getKey();
			String alias = fldAliasItem.getValue();
			DynamicProperty property = dType.getProperty(alias);
			fldPropertys.put(key, property);
		}
		return fldPropertys;
	}
}
