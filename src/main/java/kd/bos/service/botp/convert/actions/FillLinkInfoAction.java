/*
 * Builds the link entry rows of each target bill row during a conversion, recording which source
 * rows the target row came from. doAction fires a before-create plugin event and stops if it is
 * cancelled, if the rule's link record type is OnlyCopy, or if no link entry property was
 * compiled. Otherwise initVars caches the compiled mappings, and createLinkEntity rebuilds each
 * target row's link entry from its "ConvertSource" rows, skipping duplicate source ids.
 * Control-field values are summed onto the target row, and the rule id is written into
 * convert-rule record fields. Lookups that the mappings queue in the BatchRequestManager run once,
 * through batchDo, after every row is filled; an after-create event then fires.
 */
package kd.bos.service.botp.convert.actions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.LinkRecordType;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.property.ConvertRuleRecordProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.batchrequest.BatchUnitConvert;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.mapping.MappingCtrlField;
import kd.bos.service.botp.convert.mapping.MappingSBillId;
import kd.bos.service.botp.convert.mapping.MappingSId;
import kd.bos.service.botp.convert.mapping.MappingSTableId;
import kd.bos.service.botp.convert.report.PushReport;

/**
 <b>summary：</b>生成关联信息。 </br>
 */
public class FillLinkInfoAction extends AbstractConvertAction {

	/** 关联实体映射编译器 */
	private LinkEntityMap linkEntityMap;
	/** 目标单关联分录属性 */
	private LinkEntryProp linkEntryProp;
	/** 目标单关联分录类型 */
	private LinkEntryType linkEntryType;
	
	/**
	 * Compiled mapping copied from linkEntityMap by initVars; it fills a value into every new link
	 * row, before the bill and source-id mappings.
	 */
	private MappingSTableId mappingSTableId;
	
	private MappingSBillId mappingSBillId;
	
	/**
	 * Besides filling link rows, its union mode supplies sIdGetHandler, which is used for
	 * duplicate detection.
	 */
	private MappingSId mappingSId;
	
	/** 源单属性集合 */
	private Map<String, DynamicProperty> fldProperties;
	/** 目标单分录控制字段属性集合 */
	private Map<String, DynamicProperty> ctrlFieldProps = new HashMap<>();
	
	/**
	 * Cached by initVars from getTargetExtendedDataEntities; createLinkEntity searches it for the
	 * rows of the target link entity.
	 */
	private ExtendedDataEntitySet targetDataEntitySet;
	
	/**
	 * Reads the source id of one source row from fldProperties; createLinkEntityRow uses it to
	 * spot repeated sources.
	 */
	private IGetValueMode sIdGetHandler;
	
	/**
	 * Created anew on each doAction that gets past the early returns; mappings queue requests here
	 * while rows are filled.
	 */
	private BatchRequestManager batchRequestManager;
	private static final Log log = LogFactory.getLog(FillLinkInfoAction.class);	
	private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";
	
	public FillLinkInfoAction(ConvertContext context, ConvertResultManager resultManager) {
		super(context, resultManager);
	}

	/**
	 * 执行行为处理
	 */
	@Override
	protected void doAction() {
		super.doAction();
		ExtendedDataEntitySet targetDataEntitys = getTargetExtendedDataEntities();
		
		//触发插件
		BeforeCreateLinkEventArgs beforeEventArgs = new BeforeCreateLinkEventArgs(targetDataEntitys, this.ruleContext.getRuleCompiler().getLinkEntityMap().getSrcFldPropertys());
		this.ruleContext.getPlugInProxy().fireBeforeCreateLink(beforeEventArgs);
		if (beforeEventArgs.isCancel()) {
			return;
		}
		
		// The before-event has already fired at this point, so a plugin sees OnlyCopy conversions,
		// but no link rows are built and no after-event fires.
		if(ruleContext.getRule().getLinkEntityPolicy().getLinkRecordType() == LinkRecordType.OnlyCopy)
			return;

		// initVars casts linkEntryProp's item type, so it must not run when this property is
		// absent.
		if(this.ruleContext.getRuleCompiler().getLinkEntityMap().getLinkEntryProp() == null)
			return;
		
		initVars();
		
		BatchUnitConvert batchRequests = new BatchUnitConvert(this.getContext().getTargetMainType());
		batchRequestManager  = new BatchRequestManager();
		batchRequestManager.setBatchUnitConvert(batchRequests);
		
		createLinkEntity();
		
		// Runs only after all link rows exist, so requests queued by every mapping are resolved
		// together.
		batchRequests.batchDo();
		//触发插件
		AfterCreateLinkEventArgs afterEventArgs = new AfterCreateLinkEventArgs(getTargetExtendedDataEntities(), this.ruleContext.getRuleCompiler().getLinkEntityMap().getSrcFldPropertys());
		this.ruleContext.getPlugInProxy().fireAfterCreateLink(afterEventArgs);
	}
	
	private void initVars(){
		BillEntityType tgtMainType = this.context.getTargetMainType();
		ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
		linkEntityMap = ruleCompiler.getLinkEntityMap();
		linkEntryProp = linkEntityMap.getLinkEntryProp();
		// Assumes the compiled link entry's item type is a LinkEntryType; new link rows are
		// created from it.
		linkEntryType = (LinkEntryType)linkEntryProp.getItemType();
		fldProperties = linkEntityMap.getSrcFldPropertys();
		targetDataEntitySet = this.getTargetExtendedDataEntities();
		
		mappingSTableId = linkEntityMap.getMappingSTableId();
		mappingSBillId = linkEntityMap.getMappingSBillId();
		mappingSId = linkEntityMap.getMappingSId();
		
		sIdGetHandler = mappingSId.getUnionMode().getValueMode();
	
		// Control fields that the target main type does not define are left out of ctrlFieldProps,
		// and createLinkEntityRow skips them when it writes the totals.
		for (MappingCtrlField mappingCtrlField : linkEntityMap.getMappingCtrlFields()) {
			DynamicProperty property = (DynamicProperty)tgtMainType.findProperty(mappingCtrlField.getCtrlFieldKey());
			if(property != null){
				ctrlFieldProps.put(mappingCtrlField.getCtrlFieldKey(), property);
			}
		}
	}
	
	private void createLinkEntity() {
		// Only rows of the entity named by getTargetLinkEntityKey get link entries; if there are
		// none, nothing happens.
		ExtendedDataEntity[] targetEntityRows = targetDataEntitySet.FindByEntityKey(linkEntityMap.getTargetLinkEntityKey());
		if (targetEntityRows == null || targetEntityRows.length == 0)
			return;
		for (ExtendedDataEntity targetEntityRow : targetEntityRows) {
			createLinkEntityRow(targetEntityRow);
		} 
	}

	private void createLinkEntityRow(ExtendedDataEntity targetEntityRow) {
		
		@SuppressWarnings("unchecked")
		List<DynamicObject> sourceRows = (List<DynamicObject>) targetEntityRow.getValue("ConvertSource");
		// A row with no ConvertSource list keeps its existing link entry, because the clear below
		// is never reached.
		if (sourceRows == null)
			return;
		DynamicObjectCollection linkRows = targetEntityRow.getDataEntity().getDynamicObjectCollection(linkEntryProp);
		// The link entry is rebuilt, not appended to, so stale links from an earlier fill do not
		// remain.
		linkRows.clear();

		Map<String, BigDecimal> dctCtrlFldSumValues  = new HashMap<String, BigDecimal>();
		
		Set<Object> sIds = new HashSet<Object>(sourceRows.size());  /* 当前目标行的SId，用来标记是否生成了重复的关联行 */
		for (DynamicObject sourceRow : sourceRows) {
			// 校验SId是否重复，重复不生成关联关系
			Object sId = sIdGetHandler.getValue(fldProperties, sourceRow);
			// Example: source rows A, B, C with ids 1, 2, 1 yield two link rows, A then B, and C's
			// control values are not added to the sums.
			if(sIds .contains(sId)){
				continue;
			}
			sIds.add(sId);

			DynamicObject linkRow = new DynamicObject(linkEntryType);
			linkRows.add(linkRow);
			//set the seq
			linkRow.set("seq", Integer.valueOf(linkRows.size()));
			fillLinkEntryRowObject(sourceRow, linkRow, dctCtrlFldSumValues);

			//生成关联关系校验报告
			PushReport.createLinkReportAutoSave(this.context, this.resultManager, this.ruleContext, sourceRow, linkRow, targetEntityRow);
		}
		
		// Writes each control field's total onto the target row; for example, link values 10 and 5
		// give 15.
		for(Map.Entry<String, BigDecimal> item : dctCtrlFldSumValues.entrySet()){
			DynamicProperty ctrlFldProp = ctrlFieldProps.get(item.getKey());
			if(ctrlFldProp == null){
				continue;
			}
			BigDecimal value = item.getValue();
			ctrlFldProp.setValue(targetEntityRow.getDataEntity(), value);
		}
		
		fillConvertRuleRecordField(targetEntityRow);//处理【生单规则】字段的填充
	}
	
	/**	处理【生单规则】字段的填充 */
	private void fillConvertRuleRecordField(ExtendedDataEntity targetEntityRow){
		String ruleId = this.ruleContext.getRule().getId();
		// With a blank rule id there is nothing to record, so the record fields stay as they are.
		if(StringUtils.isBlank(ruleId)){
			return ;
		}
		
		EntityType targetLinkEntity = this.context.getTargetMainType().getAllEntities().get(linkEntityMap.getTargetLinkEntityKey());
		if(targetLinkEntity  == null){
			return ;
		}
		// Every ConvertRuleRecordProp in the link entity gets the rule id through its ref id
		// property; a property without one is skipped.
		for(IDataEntityProperty property : targetLinkEntity.getProperties()){
			if(property instanceof ConvertRuleRecordProp){
				ConvertRuleRecordProp convertRuleRecordProp = (ConvertRuleRecordProp)property;
				IDataEntityProperty refIdProp  = convertRuleRecordProp.getRefIdProp();
				if(refIdProp  != null){
					refIdProp.setValueFast(targetEntityRow.getDataEntity(), ruleId);
				}
			}
		}
	}
   
	private void fillLinkEntryRowObject(DynamicObject sourceRow, DynamicObject linkRow, Map<String, BigDecimal> dctCtrlFldSumValues) {
			// The mapping calls take a list, so the single source row is wrapped in a one-element
			// list.
			List<DynamicObject> sourceRows = new ArrayList<DynamicObject>();
			sourceRows.add(sourceRow);
			
			 mappingSTableId.calcAndMappingValue(this.fldProperties,sourceRows ,linkRow, batchRequestManager);
			 mappingSBillId.calcAndMappingValue(this.fldProperties,sourceRows ,linkRow, batchRequestManager);
			 mappingSId.calcAndMappingValue(this.fldProperties,sourceRows ,linkRow, batchRequestManager);
		   
			 for (MappingCtrlField mappingCtrlField : linkEntityMap.getMappingCtrlFields()) {
					FieldMapItem fieldMap = mappingCtrlField.getFieldMap();   //源单字段映射时，校验源单字段是否属于关联实体
					if(fieldMap != null){
						String sourceFieldKey = fieldMap.getSourceFieldKey();
						FieldConvertType fieldConvertType = fieldMap.getFieldConvertType();
						// A SourceField mapping whose non-blank source key is not among the link
						// entity's source properties stops the whole conversion with a business
						// exception.
						if(FieldConvertType.SourceField == fieldConvertType 
								&& StringUtils.isNotBlank(sourceFieldKey)
								&& !fldProperties.containsKey(sourceFieldKey)){
							throw new KDBizException(ResManager.loadKDString("目标单反写字段的映射源单字段不属于关联实体。", "FillLinkInfoAction_4", BOS_MSERVICE_BOTP));
						}
					}
				  mappingCtrlField.calcAndMappingValue(this.fldProperties,sourceRows ,linkRow, batchRequestManager);
				   
				  // Reads the value the mapping just wrote into the link row; null counts as zero,
				  // and any other value is parsed from its string form.
				  Object calcValue = mappingCtrlField.getOldCtrlProp().getValue(linkRow);
				  BigDecimal mapValue = (calcValue == null ? BigDecimal.ZERO : 
					  new BigDecimal(calcValue.toString()));
				  String ctrlFieldKey = mappingCtrlField.getCtrlFieldKey();
				  // Adds this row's value to the running total for the same control field kept
				  // across the target row's link rows.
				  BigDecimal decimal = dctCtrlFldSumValues.get(ctrlFieldKey);
				  if(decimal != null){
					  mapValue = mapValue.add(decimal);
				  }
				  dctCtrlFldSumValues.put(ctrlFieldKey, mapValue);
			    }			
	 }
}
