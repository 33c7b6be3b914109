/*
 * Prepares arguments for the four MulBasedata* condition functions used when bills are pushed by
 * condition. A collect method first scans the source rows and stores, per row id, the raw values
 * of each multi-select basedata variable. Later, getCollection rebuilds a
 * MulBasedataDynamicObjectCollection of those values as numbers for one row id. It puts that
 * collection into the formula context under the variable name. The stored map is the only shared
 * state, and every collect call replaces it outright, so collection must run before getCollection
 * for the same rows.
 */
package kd.bos.service.botp.convert.mulbasefunpara;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

/**
 * 按条件下推时，收集多选基础资料编码，并为多选基础资料函数动态构造参数集合
 *
 */
public class MulbasedataParaManager {
	//key:行id，value:key为多选基础资料变量，value为多选基础资料编码
	private Map<Object, Map<String, List<String>>> mulBaseDataNumber = new HashMap<Object, Map<String, List<String>>>();

	/**
	 * Replaces the map reference, so entries from an earlier collect call are not merged in.
	 */
	public void setMulBaseDataNumber(Map<Object, Map<String, List<String>>> mulBaseDataNumber) {
		this.mulBaseDataNumber = mulBaseDataNumber;
	}
	/**
	 * 功能描述: 按运行条件收集多选基础资料编码
	 *
	 * @param runCondCompiler 条件编译器
	 * @param vars  规则变量
	 * @param fieldPropertys  字段属性
	 * @param rows  数据行
	 */
	public void collectMulbasedataNumberForRunRule(CRConditionCompiler runCondCompiler, List<IVariableMode> vars,Map<String, DynamicProperty> fieldPropertys, DynamicObjectCollection rows) {
		if(null==runCondCompiler||null==vars||null==fieldPropertys||null==rows) {
			return;
		}
		// Collection is skipped unless the full condition text mentions one of the four
		// multi-select basedata functions, since only they read the stored values.
		if(!runCondCompiler.getFullExpression().contains("MulBasedataNotNull")&&!runCondCompiler.getFullExpression().contains("MulBasedataNotInclude")&&!runCondCompiler.getFullExpression().contains("MulBasedataIsNull")&&!runCondCompiler.getFullExpression().contains("MulBasedataInclude")){
			return;
		}
		// One map gathers every matching variable, and it is stored once after the loop.
		Map<Object,Map<String,List<String>>> map = new HashMap<Object,Map<String,List<String>>>();
		for(IVariableMode var : vars) {	
			// Every variable is cast to SourceFieldVariable, so the list must contain only that
			// type or a ClassCastException is thrown.
			SourceFieldVariable srcField = (SourceFieldVariable)var;
			if(null!=srcField &&null!=srcField.getSourceField()) {
				// Only multi-select basedata variables with a known field property are collected;
				// that property's name is the key read from each row.
				if(srcField.getSourceField() instanceof MulBasedataProp &&fieldPropertys.containsKey(srcField.getVar())) {
					String name = fieldPropertys.get(srcField.getVar()).getName();
					collectNumber(map,srcField.getVar(),name,rows);
				}
			}
		}
		setMulBaseDataNumber(map);
		return ;
	}
	
	/**
	 * 功能描述: 加载源单时收集多选基础资料编码
	 *
	 * @param linkEntityMap 关联实体映射
	 * @param fldPropertys  字段属性
	 * @param rows  数据行
	 */
	public void collectMulbasedataNumberForLoadSource(LinkEntityMap linkEntityMap, Map<String, DynamicProperty> fldPropertys, DynamicObjectCollection rows) {
		if(null==linkEntityMap||null==linkEntityMap.getSourceFields() ||null==rows) {
			return;
		}
		// One map gathers every matching variable across all linked source entity types, and it is
		// stored once after both loops.
		Map<Object,Map<String,List<String>>> map = new HashMap<Object,Map<String,List<String>>>();
		for (EntityType type : linkEntityMap.getSourceFields().keySet()) {
			// The double cast only bypasses generic type checking; the elements must already be
			// SourceFieldVariable.
			for (SourceFieldVariable srcField : (List<SourceFieldVariable>) (List) linkEntityMap.getSourceFields().get(type)) {
				//多选基础数据 字段作为规则变量处理
				if(null!=srcField &&null!=srcField.getSourceField()) {
					if(srcField.getSourceField() instanceof MulBasedataProp && fldPropertys.containsKey(srcField.getVar())) {
						String name = fldPropertys.get(srcField.getVar()).getName();
						collectNumber(map,srcField.getVar(),name,rows);
					}
				}
			}
		}
		setMulBaseDataNumber(map);
		return ;
	}
	
	/**
	 * 功能描述: 收集多选基础资料编码
	 *
	 * @param map   收集结果，key为行id
	 * @param propName 多选基础资料变量
	 * @param key 数据行中的属性名
	 * @param rows 数据行
	 */
	private void collectNumber(Map<Object,Map<String,List<String>>> map,String propName,String key,DynamicObjectCollection rows) {
		if(null==map||null==propName||null==key||null==rows) {
			return;
		}
		// Values are grouped by the row's id property. For example, rows {id 1, a}, {id 1, b} and
		// {id 2, c} under variable X give {1: {X: [a, b]}, 2: {X: [c]}}; duplicates are kept.
		for(DynamicObject row:rows) {
			// 多选基础数据为空的不处理
			if(null==row.get(key)) {
				continue;
			}
			// A known id extends its inner map, and a new variable under a known id starts its own
			// list.
			if(map.containsKey(row.get("id"))) {
				if(map.get(row.get("id")).containsKey(propName)) {
					map.get(row.get("id")).get(propName).add(String.valueOf(row.get(key)));
				} else {
					List<String> list = new ArrayList<String>();
					list.add(String.valueOf(row.get(key)));
					map.get(row.get("id")).put(propName, list);
				}
			}else {
				List<String> list = new ArrayList<String>();
				list.add(String.valueOf(row.get(key)));
				Map<String,List<String>> numberMap = new HashMap<String,List<String>>();
				numberMap.put(propName, list);
				map.put(row.get("id"), numberMap);
			}
		}
	}
	
	/**
	 * 功能描述:动态添加按条件下推多选基础资料函数的集合
	 *
	 * @param ctx  变量上下文
	 * @param vars  规则变量
	 * @param billId  当前行id
	 * @param expr  表达式
	 */
	public void getCollection(Map<String, Object> ctx, List<IVariableMode> vars, Object billId, Expr expr) {
		if(null==ctx||null==vars||null==billId) {
			return;
		}
		// When nothing was collected, the context values are left as they are.
		if(!(mulBaseDataNumber.size() > 0)) {
			return;
		}
		if (!(expr instanceof FunCall)){
			return;
		}
		String funName = ((FunCall) expr).getName();
		// Only calls to the four multi-select basedata functions get their argument rebuilt; any
		// other expression leaves ctx untouched.
		if(!StringUtils.equals(funName,"MulBasedataIsNull")&&
			 !StringUtils.equals(funName,"MulBasedataNotNull")&&
			 !StringUtils.equals(funName,"MulBasedataInclude")&&
			 !StringUtils.equals(funName,"MulBasedataNotInclude")){
			return;
		}
		for(IVariableMode var : vars) {
			SourceFieldVariable srcField = (SourceFieldVariable)var;
			// 多选基础数据特殊处理；
			if(srcField.getSourceField() instanceof MulBasedataProp&&null!=ctx.get(srcField.getVar())) {
				MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection();
				addCollection(billId,srcField,collection);
				//更新多选基础函数的参数值
				ctx.put(srcField.getVar(),collection);
			}
		}
	}
	
	/**
	 * Adds one item per stored number. Each item is an instance of the property's collection item
	 * type whose fbasedataid holds a new basedata object with only its number set.
	 */
	private void addCollection(Object id,SourceFieldVariable srcField,MulBasedataDynamicObjectCollection collection) {
		if(null==id||null==srcField) {
			return;
		}
		if(!mulBaseDataNumber.containsKey(id)) {
			return;
		}
		if(!mulBaseDataNumber.get(id).containsKey(srcField.getVar())) {
			return;
		}
		for(String number:mulBaseDataNumber.get(id).get(srcField.getVar())) {
			// The property and item types depend only on srcField, so each iteration resolves the
			// same ones again.
			MulBasedataProp prop = (MulBasedataProp) srcField.getSourceField();
			DynamicObjectType subEntityType = prop.getDynamicCollectionItemPropertyType();
			BasedataProp basedataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
			DynamicObject mulBasedataDo = new DynamicObject(basedataProp.getDynamicComplexPropertyType());
			mulBasedataDo.set("number", number);
			DynamicObject dynamicObject = new DynamicObject(subEntityType);
			dynamicObject.set("fbasedataid", mulBasedataDo);
			collection.add(dynamicObject);
		}
		
	}
	
	
	
}
