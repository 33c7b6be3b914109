/*
 * Converts a large set of source rows into target bills in batches. Source row ids are queried
 * with the rule's filters and checked row by row against filter conditions. They are then sorted
 * to follow the user's selection and grouped into a tree whose child groups each become one target
 * bill with a pre-generated primary key. The tree is cut twice: splitByBill packs whole bills, or each
 * bill's first slice of entries, into batches of about rowCountOneBatch entry rows, and splitByEntry
 * packs the entries left over. Batches run one after another through SingleBatchExecute, and
 * failures are recorded per target bill. Progress climbs from 5% over 90 points, and target bills
 * that failed are deleted at the end.
 */
package kd.bos.service.botp.convert.actions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.mc.BotpMCParam;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleBatchResultManager;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.group.SourceRowId;
import kd.bos.service.botp.convert.group.SourceRowIdAndGroupKey;
import kd.bos.service.botp.convert.group.SourceRowIdAndGroupKeyComparator;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;
import kd.bos.service.botp.convert.group.SourceRowsGroupKeyBuilder;
import kd.bos.service.botp.convert.report.IBuildDetailReport;
import kd.bos.service.botp.convert.sort.ISortKeyBuilder;
import kd.bos.service.botp.convert.sort.ListSelectedRowComparator;
import kd.bos.service.botp.convert.sort.SourceRowSortKey;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.botp.CustomParamsUtil;
import kd.bos.util.botp.JobFormProgressUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 批量单据转换：按源单行分组，分批生成目标单
 */
public class BigDataPushAction extends AbstractConvertAction {
	
    private static final Log LOG = LogFactory.getLog(BigDataPushAction.class);
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp"; // 国际化
    /**
     * 源单关联实体映射
     */
    private LinkEntityMap linkEntityMap = null;
    /**
     * 源单关联实体
     */
    private EntityType srcLinkEntity = null;
    /**
     * 进行处理过程中的结果管理器
     */
    private ConvertReportManager reportManager = null;
    /**
     * 报告处理
     */
    private IBuildDetailReport reportBuilder = null;
    /**
     * 行级过滤条件编译器
     */
    private CRConditionCompiler rowCondCompiler = null;
    /**
     * 失败信息中是否输出公式
     */
    private Boolean outFormula = null;

    /**
     * 用于单据异步转化线程池
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("BigDataPushAction", 32);
    
    /**
     * 一个批次处理的数据量
     */
    private int rowCountOneBatch;
    /**
     * 完成个数
     */
    private int finishBatchCount = 0;
    /**
     * 总个数
     */
    private int batchCount = 1;

    /**
     * Progress points per batch: 90 divided by batchCount, to four decimals, so 4 batches give
     * 22.5000.
     */
    private BigDecimal percentage;
    
    /**
     * 整单下推，一个批次处理的数据量
     */
    private int billPushCount = 20000;

    /**
     * Entry row limit for one target bill; 0 means no limit, otherwise initTargetBillMaxEntryCount
     * keeps it between 20000 and 100000.
     */
    private int targetBillMaxEntryCount = 0;

    /**
     * Starts with the batch size from the MC parameter botp_convert_rowcountonebatch;
     * setOneBatchCount may replace it when doAction runs.
     */
    public BigDataPushAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
        this.rowCountOneBatch = BotpMCParam.getIntValue("botp_convert_rowcountonebatch");
    }

    /**
     * Runs the push end to end; every step reads state left by the previous one, so the order
     * below must stay as it is.
     */
    @Override
    protected void doAction() {
        super.doAction();

        // initVar fills the compiler, report and batch size fields that readSourceRowIds and the
        // split methods read, so it has to come first.
        initVar();

        //设置进度：初始化完成为2%
        JobFormProgressUtil.setProgress(this.context.getInputArgs().getJobTaskId(), 2);

        // 读取单据的源单上下游ID，并分组
        SourceRowsGroup billGroupRoot = readSourceRowIds();
        // No row survived the query and filters; the errors are already in the report, so no ids
        // are generated and later actions are told to skip.
        if (billGroupRoot.getChildGroupList().isEmpty()) {
            this.setSkipNextAction(true);
            return;
        }

        // 生成目标单的主键ID
        genTargetBillPKIds(billGroupRoot);
        JobFormProgressUtil.setProgress(this.context.getInputArgs().getJobTaskId(), 4);

        // splitByBill resets each bill's start entry sequence to 1 and takes the first slice of its
        // entries, so it must run before splitByEntry, which continues from that sequence.
        List<SourceRowsGroup> billBatchGroupRoots = this.splitByBill(billGroupRoot);
        List<SourceRowsGroup> entryBatchGroupRoots = this.splitByEntry(billGroupRoot);
        // Example: 3 batches from splitByBill and 1 from splitByEntry give batchCount 4, so each finished
        // batch is worth 22.5 points.
        this.batchCount = billBatchGroupRoots.size() + entryBatchGroupRoots.size();
        this.percentage = new BigDecimal("90").divide(new BigDecimal(this.batchCount), 4, RoundingMode.HALF_UP);
        //生成目标单内码后进度为5%，其余分批转换共占90%
        JobFormProgressUtil.setProgress(this.context.getInputArgs().getJobTaskId(), 5);
        // Bill-level batches finish before the entry-level remainders start; each call empties the
        // list it is given.
        this.doBatchExecuteSync(billBatchGroupRoots);
        this.doBatchExecuteSync(entryBatchGroupRoots);
        
        // Target ids were registered for every bill before conversion, so the successful ones are
        // those ids minus the ones any batch reported as failed; only these reach the outer result
        // manager.
        Set<Object> successIds = new HashSet<Object>(ruleResultManager.getTargetBillIds());
        successIds.removeAll(ruleResultManager.getFailBillIds());
        this.resultManager.getTargetBillIds().addAll(successIds);
        this.doDelete(ruleResultManager.getFailBillIds());
    }

	/**
	 * srcLinkEntity is the source entity named by the map's link entity key, and it selects the
	 * report builder used for row errors.
	 */
	private void initVar() {
		this.reportManager = this.resultManager.getReporter();
        this.linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        this.rowCondCompiler = this.ruleContext.getRuleCompiler().getDataFilterCompiler();
        this.srcLinkEntity = this.context.getSourceMainType().getAllEntities().get(this.linkEntityMap.getSourceLinkEntityKey());
        this.reportBuilder = this.ruleContext.getSrcRowReportBuilder(srcLinkEntity);
        this.setOneBatchCount();
        this.initTargetBillMaxEntryCount();
        
	}
	
	/**
	 * The custom parameter key_cus_botp_oneBatch_count overrides everything, and Integer.parseInt
	 * throws NumberFormatException for a non-numeric value. Otherwise whole-bill push uses
	 * billPushCount of 20000, and other rules keep the value set in the constructor.
	 */
	private void setOneBatchCount() {
	    if (this.context.getInputArgs().getCustomParams().containsKey("key_cus_botp_oneBatch_count")) {
	    	this.rowCountOneBatch = Integer.parseInt(this.context.getInputArgs().getCustomParams().get("key_cus_botp_oneBatch_count"));
	        return;
	    } 

	    if (this.ruleContext.getRule().isBillPush()) {
	        this.rowCountOneBatch = this.billPushCount;
	    }
	}
	
	/**
	 * Reads KEY_BOTP_TARGET_BILL_MAX_ENTRY_COUNT. Examples: "5000" becomes 20000, "250000" becomes
	 * 100000, and "-3", "abc" or blank turn the limit off.
	 */
	private void initTargetBillMaxEntryCount() {
		
	    String paramValue = CustomParamsUtil.getCustomParamsParamByKey("KEY_BOTP_TARGET_BILL_MAX_ENTRY_COUNT");
	    
	    // 为空时不限制
	    if (StringUtils.isBlank(paramValue)) {
	        this.targetBillMaxEntryCount = 0;
	        return;
	    }
	    
	    try {
	        // trim lets a value such as " 30000 " parse.
	        int value = Integer.parseInt(paramValue.trim());
	        
	        // 合法性校验：小于等于0或非数字时不限制
	        if (value <= 0) {
	            this.targetBillMaxEntryCount = 0;
	        } else if (value < 20000) {
	            LOG.warn("Target bill max entry count below lower limit: " + value + ", clamped to " + 20000 + ".");
	            this.targetBillMaxEntryCount = 20000;
	        } else if (value > 100000) {
	            LOG.warn("Target bill max entry count exceeds upper limit: " + value + ", clamped to " + 100000 + ".");
	            this.targetBillMaxEntryCount = 100000;
	        } else {
	            this.targetBillMaxEntryCount = value;
	        }
	    } catch (NumberFormatException e) {
	        LOG.warn("Invalid target bill max entry count parameter: " + paramValue + ", limit disabled.");
	       this.targetBillMaxEntryCount = 0;
	    }
	}

    /**
     * 读取单据的源单上下游ID，并分组
     */
    private SourceRowsGroup readSourceRowIds() {

        // 触发插件
        BeforeGetSourceDataEventArgs beforeEventArgs = new BeforeGetSourceDataEventArgs(this.linkEntityMap.getSrcSelectString(),
            this.linkEntityMap.getQFilters());
        // Plugins may change the filters in the event args, and the query below takes its filters
        // back from those args; its select list comes from getSrcRowIdSelectString, not from the
        // event.
        this.ruleContext.getPlugInProxy().fireBeforeGetSourceData(beforeEventArgs);

        String entityNumber = this.ruleContext.getContext().getInputArgs().getSourceEntityNumber();
        String selectSQLString = this.linkEntityMap.getSrcRowIdSelectString();
        // 插件可能在取数前事件中调整了QFilter，这里使用事件参数中的条件
        QFilter[] qFilters = beforeEventArgs.getQFilters().toArray(new QFilter[this.linkEntityMap.getQFilters().size()]);
        // A multi-select field gives a row per value: the conditions below judge each row on all its values.
        this.linkEntityMap.collectMulbasedataNumber(this.ruleContext, qFilters);
        Map<String, String> fldAlias = this.linkEntityMap.getSrcFldAlias();
        // One group key per builder, in builder order, so every row's key list has this length.
        int groupKeyCount = this.linkEntityMap.getSourceRowsGroupKeyBuilders().size();
        List<SourceRowIdAndGroupKey> srcRowIdAndGroupKeys = new ArrayList<SourceRowIdAndGroupKey>();

        ORM orm = ORM.create();
        // The DataSet is closed by try-with-resources even when a filter or report call throws.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, selectSQLString, qFilters)) {
            // An empty result records one break message on the rule; the loop then does nothing
            // and an empty root is returned.
            if (!ds.hasNext()) {
                this.buildNoDataErrorReport();
            }
            rows:
            while (ds.hasNext()) {
                Row row = ds.next();
                SourceRowId sourceRowId = SourceRowId.create(this.linkEntityMap, row);
                // Every fetched row is registered with the report builder before filtering, so
                // errors can later be attached to rows that fail a condition.
                this.reportBuilder.addLinkRow(this.reportManager, fldAlias, row);
                // 筛选结果集
                if(!this.ruleContext.getRule().getFilterPolicy().getAdvCondition()) {
                	List<CRConditionCompiler> advancedCustomFilterCompilers = this.ruleContext.getRuleCompiler().getAdvancedCustomFilterCompilers();
                	if(CollectionUtils.isNotEmpty(advancedCustomFilterCompilers)) {
                		for (CRConditionCompiler advancedCustomFilterCompiler : advancedCustomFilterCompilers) {
                			// buildValidateErrorReport reads the rowCondCompiler field, so the
                			// field is pointed at the compiler being evaluated; after the loop it
                			// keeps the last one.
                			rowCondCompiler = advancedCustomFilterCompiler;
                			if (!rowCondCompiler.executeCondition(fldAlias, row)) { // 表达式过滤
                				this.buildValidateErrorReport(fldAlias, row, sourceRowId);
                    			// A row must pass every custom filter, so the first one it fails
                    			// moves on to the next row.
                    			continue rows;
                            }
                		}
                		this.buildSrcRowIdAndGroupKeys(fldAlias, groupKeyCount, srcRowIdAndGroupKeys, row, sourceRowId);
                	} else {
                		if (!rowCondCompiler.executeCondition(fldAlias, row)) { // 表达式过滤
                			this.buildValidateErrorReport(fldAlias, row, sourceRowId);
                			continue;
                        }
                		this.buildSrcRowIdAndGroupKeys(fldAlias, groupKeyCount, srcRowIdAndGroupKeys, row, sourceRowId);
                	}
                	// The row is finished here; the data filter chain below is only for rules
                	// where getAdvCondition() is true.
                	continue;
                } 
            	// All data filter compilers must pass; the first one that fails writes its
            	// message, with its formula when isOutFormula is on, and no further compiler is
            	// checked for that row.
            	boolean flag = true;
        		for (CRConditionCompiler crConditionCompiler : this.ruleContext.getRuleCompiler().getDataFilterCompilers()) {
                    if (!crConditionCompiler.executeCondition(fldAlias, row)) {
                        String failMessage = crConditionCompiler.buildFailMessage(fldAlias, row, this.isOutFormula());
                        this.reportBuilder.addErrorReport(this.reportManager, sourceRowId, failMessage);
                        flag = false;
                        break;
                    }
                }
        		if (flag) {
        			this.buildSrcRowIdAndGroupKeys(fldAlias, groupKeyCount, srcRowIdAndGroupKeys, row, sourceRowId);
            	}
            }
        }

        srcRowIdAndGroupKeys = this.sort(srcRowIdAndGroupKeys);

        // The root has a null group key; addSourceRow places each row under its group keys in
        // sorted order, so bill and entry order follow that order.
        SourceRowsGroup billGroupRoot = new SourceRowsGroup(null);
        for (SourceRowIdAndGroupKey srcRowIdAndGroupKey : srcRowIdAndGroupKeys) {
            billGroupRoot.addSourceRow(srcRowIdAndGroupKey.getSourceRowId(), srcRowIdAndGroupKey.getGroupKeys());
        }

        return billGroupRoot;
    }

	private void buildSrcRowIdAndGroupKeys(Map<String, String> fldAlias, int groupKeyCount,
			List<SourceRowIdAndGroupKey> srcRowIdAndGroupKeys, Row row, SourceRowId sourceRowId) {
		// The capacity of 3 is only an initial size; the list grows to groupKeyCount.
		List<SourceRowsGroupKey> groupKeys = new ArrayList<SourceRowsGroupKey>(3);
		for (int i = 0; i < groupKeyCount; i++) {
		    SourceRowsGroupKeyBuilder groupKeyBuilder = this.linkEntityMap.getSourceRowsGroupKeyBuilders().get(i);
		    //分组字段值
		    groupKeys.add(groupKeyBuilder.getFldValues(fldAlias, row));
		}
		//记录源分录与分组字段值的对应关系
		SourceRowIdAndGroupKey srcRowIdAndGroupKey = new SourceRowIdAndGroupKey(sourceRowId, groupKeys);
		srcRowIdAndGroupKeys.add(srcRowIdAndGroupKey);
	}
	
	/**
	 * Rows whose sort key matches a selected row come out in selected-row order, each bucket
	 * sorted by SourceRowIdAndGroupKeyComparator; rows matching no selected row follow. Example:
	 * selections B then A give B's rows, then A's rows, then the rest.
	 */
	private List<SourceRowIdAndGroupKey> sort(List<SourceRowIdAndGroupKey> srcRowIdAndGroupKeys) {
		
        if (srcRowIdAndGroupKeys.size() <= 1) {
            return srcRowIdAndGroupKeys;
        }
        // More than 10000 rows are returned in query order with no sort keys built.
        if (srcRowIdAndGroupKeys.size() > 10000) {
            return srcRowIdAndGroupKeys;
        }

        // The same builder, created from the first selected row, makes keys for selected rows and
        // for source row ids, so matching rows map to equal keys.
        ISortKeyBuilder sortKeyBuilder = ISortKeyBuilder.create(this.ruleContext, this.linkEntityMap, this.ruleContext.getSelectedRows().get(0));
        SourceRowIdAndGroupKeyComparator sortByRowIndex = new SourceRowIdAndGroupKeyComparator();
        List<ListSelectedRow> sortListSelectedRows = this.sortListSelectedRows();
        List<SourceRowSortKey> sortKeys = new ArrayList<SourceRowSortKey>(sortListSelectedRows.size());
        for (ListSelectedRow selectedRow : sortListSelectedRows) {
            SourceRowSortKey sortKey = sortKeyBuilder.buildSortKey(selectedRow);
            sortKeys.add(sortKey);
        }

        Map<SourceRowSortKey, List<SourceRowIdAndGroupKey>> mapSourceRows = new HashMap<SourceRowSortKey, List<SourceRowIdAndGroupKey>>(sortKeys.size());
        for (SourceRowIdAndGroupKey sAndSortKey : srcRowIdAndGroupKeys) {
            SourceRowSortKey sortKey = sortKeyBuilder.buildSortKey(sAndSortKey.getSourceRowId());
            List<SourceRowIdAndGroupKey> list = mapSourceRows.computeIfAbsent(sortKey, s -> new ArrayList<SourceRowIdAndGroupKey>());
            list.add(sAndSortKey);
        }

        List<SourceRowIdAndGroupKey> sortSourceRows = new ArrayList<SourceRowIdAndGroupKey>();
        for (SourceRowSortKey sortKey : sortKeys) {
            List<SourceRowIdAndGroupKey> list = mapSourceRows.get(sortKey);
            if (list != null) {
                list.sort(sortByRowIndex);
                sortSourceRows.addAll(list);
                // Removing the bucket means a selected-row key that appears twice does not emit
                // its rows twice.
                mapSourceRows.remove(sortKey);
            }
        }

        // Leftover buckets come out in HashMap iteration order, which is not defined, and they are
        // not sorted by row index.
        for (Map.Entry<SourceRowSortKey, List<SourceRowIdAndGroupKey>> entry : mapSourceRows.entrySet()) {
            sortSourceRows.addAll(entry.getValue());
        }

        return sortSourceRows;
    }
    
	/**
	 * 对选择行数据进行排序
	 */
	private List<ListSelectedRow> sortListSelectedRows() {
        // Works on a copy, so the rule context's selected row list keeps its order.
        List<ListSelectedRow> sortRows = new ArrayList<>(this.ruleContext.getSelectedRows().size());
        sortRows.addAll(this.ruleContext.getSelectedRows());
        ListSelectedRowComparator comparator = new ListSelectedRowComparator();
        sortRows.sort(comparator);
        return sortRows;
	}

	/**
     * 分批第一次（单据级）
     * 
     * @param groupRootAll
     */
    private List<SourceRowsGroup> splitByBill(SourceRowsGroup groupRootAll) {
        List<SourceRowsGroup> batchGroupRoots = new ArrayList<SourceRowsGroup>();
        SourceRowsGroup currGroupRoot = new SourceRowsGroup(null);
        for (SourceRowsGroup billGroup : groupRootAll.getChildGroupList()) {
            // splitByEntry reads this sequence to know where each bill's remaining entries start.
            billGroup.setStartEntrySeq(1);
            int currEntryRowCount = currGroupRoot.getEntryRowCount();
            // The test adds the bill's full entry row count even when only a slice is taken.
            // Example with a batch size of 5000: bills of 3000, 1500 and 2000 rows give 3000, then
            // 4500, which still fits, then 6500, which does not, so the third bill opens a new
            // batch. The zero test means a first bill larger than the limit never leaves an empty
            // batch behind.
            if ((currEntryRowCount != 0) && (currEntryRowCount + billGroup.getEntryRowCount() > this.rowCountOneBatch)) { // 是否已到批的最大记录数，且不是第一分批
                batchGroupRoots.add(currGroupRoot);
                currGroupRoot = new SourceRowsGroup(null);
            }
            SourceRowsGroup billFirstGroup = null;
            // A bill without entry subgroups goes into the batch whole.
            if (billGroup.getChildGroupList().isEmpty()) {
                billFirstGroup = billGroup;
            } else {
                // 切分出第一批分录，其余分录在第二次分批中处理
                billFirstGroup = billGroup.splitSubList(this.rowCountOneBatch);
            }
            if (billFirstGroup != null) {
                currGroupRoot.getChildGroupList().add(billFirstGroup);
                currGroupRoot.getChildGroupMap().put(billFirstGroup.getGroupKey(), billFirstGroup);
                // The batch root collects the source row ids of every bill it holds;
                // doBatchExecuteSync counts them for progress.
                currGroupRoot.getSourceRowIds().addAll(billFirstGroup.getSourceRowIds());
            }
        }
        if (!currGroupRoot.getChildGroupList().isEmpty()) {
            batchGroupRoots.add(currGroupRoot);
        }
        return batchGroupRoots;
    }

    /**
     * 分批第二次（分录级）<br>
     * 把源单对应的分录列表拆分好
     * 
     * @param groupRootAll
     */
    private List<SourceRowsGroup> splitByEntry(SourceRowsGroup groupRootAll) {
        List<SourceRowsGroup> batchGroupRoots = new ArrayList<SourceRowsGroup>();
        SourceRowsGroup currGroupRoot = new SourceRowsGroup(null);

        for (SourceRowsGroup billGroup : groupRootAll.getChildGroupList()) {
            // Runs until the start sequence passes the bill's child group count, so it ends only
            // when splitSubList advances that sequence.
            while (billGroup.getStartEntrySeq() <= billGroup.getChildGroupList().size()) {
                int currEntryRowCount = currGroupRoot.getEntryRowCount();
                // Rows still to place are the entry row count minus the start sequence plus 1; for
                // example 12000 rows starting at 5001 leave 7000, which makes a non-empty batch of
                // 5000 close first.
                if ((currEntryRowCount != 0) && (currEntryRowCount + billGroup.getEntryRowCount() - billGroup.getStartEntrySeq() + 1 > this.rowCountOneBatch)) { // 是否已到批的最大记录数，且不是第一分批

                    batchGroupRoots.add(currGroupRoot);
                    currGroupRoot = new SourceRowsGroup(null);

                }
                SourceRowsGroup newBillGroup = billGroup.splitSubList(this.rowCountOneBatch);
                if (newBillGroup != null) {
                    currGroupRoot.getChildGroupList().add(newBillGroup);
                    currGroupRoot.getChildGroupMap().put(newBillGroup.getGroupKey(), newBillGroup);
                    currGroupRoot.getSourceRowIds().addAll(newBillGroup.getSourceRowIds());

                }
            }
        }
        if (!currGroupRoot.getChildGroupList().isEmpty()) {
            batchGroupRoots.add(currGroupRoot);
        }
        return batchGroupRoots;
    }

    /**
     * 生成目标单的主键ID
     * 
     * @param billGroupRoot
     */
    private void genTargetBillPKIds(SourceRowsGroup billGroupRoot) {
        // One id per child group of the root, which is one per target bill.
        IDataEntityProperty pkProperty = this.context.getTargetMainType().getPrimaryKey();

        if (billGroupRoot.getChildGroupList().isEmpty()) {
            return;
        }
        Object[] ids = null;
        // A varchar primary key gets string ids; any other key type gets long ids boxed into an
        // Object array.
        if (pkProperty instanceof VarcharProp) {
            ids = DBServiceHelper.genStringIds(billGroupRoot.getChildGroupList().size());
        } else {
            long[] longids = DBServiceHelper.genLongIds("", billGroupRoot.getChildGroupList().size());
            ids = new Object[longids.length]; 
            for(int i = 0; i < longids.length; i++) {
            	ids[i] = longids[i];
            }
        }
        // Ids are registered before conversion; doAction later treats every registered id that no
        // batch reports as failed as a success.
        this.ruleResultManager.addTargetBillIds(ids);
        int i = 0;
        for (SourceRowsGroup billGroup : billGroupRoot.getChildGroupList()) {
            billGroup.setTargetBillId(ids[i]);
            // checkExceedingQuantity can throw here, stopping the whole push before any batch
            // runs.
            this.checkExceedingQuantity(billGroup);
            i++;
        }

    }

    /**
     * The count of a bill's child groups is taken as the entry rows of its target bill. Example:
     * with a limit of 30000, a bill of 30001 rows throws with 30000 in the message.
     */
    private void checkExceedingQuantity(SourceRowsGroup billGroup) {
        // 整单下推校验分录行数不能超过2万
        if (this.ruleContext.getRule().isBillPush()) {
            if (billGroup.getChildGroupList().size() > this.billPushCount) {
                String msg = ResManager.loadKDString("生成的目标单分录行数超过20000行，请关闭“整单下推”参数后再执行下推。",
                    "BigDataPushAction_8", BOS_MSERVICE_BOTP);
                throw new KDBizException(msg);
            }
        }
        if (this.targetBillMaxEntryCount > 0) {
            int entryCount = billGroup.getChildGroupList().size();

            if (entryCount > this.targetBillMaxEntryCount) {

                String msg = String.format(ResManager.loadKDString("超出目标单最大分录数量限制%1$s条，已终止单据转换。",
                    "BigDataPushAction_9", BOS_MSERVICE_BOTP), this.targetBillMaxEntryCount);

                throw new KDBizException(msg);

            }

        }

    }

    /**
     * 调用SingleBatchExecute执行多个单据(一批)、多个单据分录(一批)转换
     * 
     * @param batchGroupRoots
     *            多个单据(一批)、多个单据分录(一批)
     */
    private void doBatchExecuteSync(List<SourceRowsGroup> batchGroupRoots) {
        
        // Each batch captures the RequestContext of this thread and is marked synchronous.
        Queue<SingleBatchExecute> batchExecutes = new LinkedList<SingleBatchExecute>();
        for (SourceRowsGroup billGroup : batchGroupRoots) {
            SingleBatchExecute batchExecute = new SingleBatchExecute(RequestContext.get(), this.context, this.ruleContext, this.resultManager, this.ruleResultManager, billGroup);
            batchExecute.setSyncExecute(true);
            batchExecutes.offer(batchExecute);
        }

        while (!batchExecutes.isEmpty()) {
            SingleBatchExecute batchExecute = batchExecutes.poll();
            //同步执行，直接累加已处理的源单行数
            this.context.setCurrentAutoSaveNum(this.context.getCurrentAutoSaveNum() + batchExecute.getCurrGroupRoot().getSourceRowIds().size());
            SingleBatchResultManager batchResult = null;
            // Any failure becomes a result that carries the exception and the batch's group tree,
            // so its bills are reported as failed and the remaining batches still run; business
            // exceptions are logged as warnings, others as errors.
            try {
                batchResult = batchExecute.call();
            } catch (InterruptedException ex) {
                batchResult = new SingleBatchResultManager(batchExecute.getCurrGroupRoot());
                batchResult.setException(ex);
                LOG.error(ex);
            } catch (KDBizException ex) {
                batchResult = new SingleBatchResultManager(batchExecute.getCurrGroupRoot());
                batchResult.setException(ex);
                LOG.warn(ex);
            } catch (Throwable ex) {
                batchResult = new SingleBatchResultManager(batchExecute.getCurrGroupRoot());
                batchResult.setException(ex);
                LOG.error(ex);
            }
            this.outBatchExecuteResult(batchResult);
            this.finishBatchCount++;
            // Example: with 22.5000 per batch, the second finished batch reports 5 + 45 = 50; the
            // fourth reports 95, and intValue drops the fraction.
            int process = 5 + this.percentage.multiply(new BigDecimal(this.finishBatchCount)).intValue();
            // 选中行数，用于进度展示
            int selectRowNum = 0;
            // The selected row count is only known for PushArgs; other inputs report 0.
            if (this.context.getInputArgs() instanceof PushArgs) {
                selectRowNum = ((PushArgs)this.context.getInputArgs()).getSelectedRows().size();
            }
            JobFormProgressUtil.setProgress(this.context.getInputArgs().getJobTaskId(), process, this.context.getCurrentAutoSaveNum(), selectRowNum);
        }
        batchGroupRoots.clear();
    }

    /**
     * 调用SingleBatchExecute执行多个单据(一批)、多个单据分录(一批)转换
     * 
     * @param batchGroupRoots
     *            多个单据(一批)、多个单据分录(一批)
     */
    private void doBatchExecuteAnsy(List<SourceRowsGroup> batchGroupRoots) {
        // Submits every batch to the shared static pool of 32 threads without the synchronous
        // flag, then waits on each result in submission order; progress is not updated here.
        // Future.get wraps task failures in ExecutionException, which lands in the Throwable
        // branch.
        List<Future<SingleBatchResultManager>> results = new ArrayList<Future<SingleBatchResultManager>>(batchGroupRoots.size());
        for (SourceRowsGroup billGroup : batchGroupRoots) {
            SingleBatchExecute batchExecute = new SingleBatchExecute(RequestContext.get(), this.context, this.ruleContext, this.resultManager, this.ruleResultManager, billGroup);
            Future<SingleBatchResultManager> ret = threadPool.submit(batchExecute);
            results.add(ret);
        }

        Iterator<SourceRowsGroup> billGroups = batchGroupRoots.iterator();
        for (Future<SingleBatchResultManager> result : results) { // 获取结果，一直等待
            SourceRowsGroup billGroup = billGroups.next();
            SingleBatchResultManager batchResult = null;
            try {
                batchResult = result.get();
            } catch (InterruptedException ex) {
                batchResult = new SingleBatchResultManager(billGroup);
                batchResult.setException(ex);
                LOG.error(ex);
            } catch (KDBizException ex) {
                batchResult = new SingleBatchResultManager(billGroup);
                batchResult.setException(ex);
                LOG.warn(ex);
            } catch (Throwable ex) {
                batchResult = new SingleBatchResultManager(billGroup);
                batchResult.setException(ex);
                LOG.error(ex);
            }
            this.outBatchExecuteResult(batchResult);
            this.finishBatchCount++;
        }

        batchGroupRoots.clear();
    }

    /**
     * 输出批处理的结果
     * 
     * @param batchResult
     */
    private void outBatchExecuteResult(SingleBatchResultManager batchResult) {
        // A target bill fails when its id is missing from the batch's success ids. The message
        // comes from the batch's fail map, then from the batch exception, then a generic text.
        Set<Object> failIds = new HashSet<Object>(0);
        
        // 基础资料未分配组织不报错
        boolean baseDataNotAssignedOrgError = this.isBaseDataNotAssignedOrgError(batchResult);

        // 为失败的目标单记录错误
        for (SourceRowsGroup billGroup : batchResult.getSourceRowsGroupRoot().getChildGroupList()) {
            if (!batchResult.getSuccessIds().contains(billGroup.getTargetBillId())) {
                failIds.add(billGroup.getTargetBillId());
                // 读取失败信息
                String failMessage = batchResult.getFailIds().get(billGroup.getTargetBillId());
                if (failMessage == null) {
                    // 获取报错异常信息
                    if (batchResult.getException() != null) {
                        failMessage = batchResult.getException().getMessage();
                    } else {
                        failMessage = ResManager.loadKDString("未知原因导致转换失败", "BigDataPushAction_4", BOS_MSERVICE_BOTP);
                    }
                }
                // For the unassigned-org case the id is still counted as failed and deleted later,
                // but no row errors are written.
                if (!baseDataNotAssignedOrgError) {// 基础资料未分配组织 不报错
                    for (SourceRowId sourceRowId : billGroup.getSourceRowIds()) {
                        this.reportBuilder.addErrorReport(this.reportManager, sourceRowId, failMessage);
                    }
                }
            }
        }
        this.ruleResultManager.addFailBillIds(failIds.toArray());

        // The group tree of the batch is cleared and detached once its results are recorded.
        batchResult.getSourceRowsGroupRoot().clearMemory();
        batchResult.setSourceRowsGroupRoot(null);
    }
    /*基础资料未分配组织异常处理*/
    private boolean isBaseDataNotAssignedOrgError(SingleBatchResultManager batchResult) {
        // True only for a KDBizException whose error code is BASEDATA_NOT_ASSIGNED_ORG; an error
        // while checking is logged and gives false.
        boolean isBaseDataNotAssignedOrgError = false;
        try {
            Throwable exception = batchResult.getException();
            if (exception instanceof KDBizException) {
                KDBizException kdBizException = (KDBizException) exception;
                ErrorCode errorCode = kdBizException.getErrorCode();
                if (errorCode != null && "BASEDATA_NOT_ASSIGNED_ORG".equals(errorCode.getCode())) { // 基础资料未分配组织
                    isBaseDataNotAssignedOrgError = true;
                }
            }
        } catch (Exception e) {
            LOG.error(e);
        }
        return isBaseDataNotAssignedOrgError;
    }

    /**
     * 删除转换失败的目标单
     * 
     * @param failIds
     */
    private void doDelete(Set<Object> failIds) {
        if (failIds.isEmpty()) {
            return;
        }
        // The options ask the delete to ignore warnings and interaction prompts.
        OperateOption delOption = OperateOption.create();
        delOption.setVariableValue("ignorewarn", String.valueOf(true));
        delOption.setVariableValue("ignoreinteraction", String.valueOf(true));

        // Uses the target entity's configured delete operation key, or "delete" when none is set.
        Operations operations = EntityMetadataCache.getDataEntityOperations(this.context.getTargetMainType().getName());
        OperationServiceHelper.executeOperate(
            StringUtils.isBlank(operations.getDelete()) ? "delete" : operations.getDelete(),
            this.context.getTargetMainType().getName(), failIds.toArray(new Object[0]), delOption);
    }

    private boolean isOutFormula() {
        // Read once from the custom parameter botp_outformula and cached; Boolean.valueOf is true
        // only for "true" in any case, and a missing value gives false.
        if (this.outFormula == null) {
            String paramValue = this.getContext().getInputArgs().getCustomParams().get("botp_outformula");
            if (paramValue == null) {
                this.outFormula = Boolean.FALSE;
            } else {
                this.outFormula = Boolean.valueOf(paramValue);
            }
        }
        return this.outFormula.booleanValue();
    }

    private void buildNoDataErrorReport() {
        String failMessage = null;
        // 源单关联实体为必录分录时，提示该分录没有记录
        if (this.srcLinkEntity instanceof EntryType && ((EntryType)this.srcLinkEntity).isMustIuput()) {
            failMessage = String.format(ResManager.loadKDString("根据传入的源单内码，没有取到源单数据，可能是%s没有记录", "BigDataPushAction_5", BOS_MSERVICE_BOTP),
                this.srcLinkEntity.getDisplayName().toString());
        } else if (this.isOutFormula()) {
            failMessage = String.format(ResManager.loadKDString("根据传入的源单内码，没有取到源单数据: %s", "BigDataPushAction_6", BOS_MSERVICE_BOTP),
                this.linkEntityMap.getQFilters());
        } else {
            failMessage = ResManager.loadKDString("根据传入的源单内码，没有取到源单数据", "BigDataPushAction_7", BOS_MSERVICE_BOTP);
        }
        this.resultManager.getReporter().addBreakMessage(this.ruleContext.getRule(), failMessage);
    }

    private void buildValidateErrorReport(Map<String, String> fldAlias, Row row, SourceRowId sourceRowId) {
        // Builds the message from whichever compiler the rowCondCompiler field holds at this
        // moment.
        String failMessage = this.rowCondCompiler.buildFailMessage(fldAlias, row, this.isOutFormula());
        this.reportBuilder.addErrorReport(this.reportManager, sourceRowId, failMessage);
    }
}
