/*
 * Fills one field whose value depends on other values of the target row, read from the target row
 * itself through the dependent entity map's properties.
 */
package kd.bos.service.botp.convert.actions;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.compiler.DependEntityMap;
import kd.bos.service.botp.convert.mapping.IMappingField;

public class MappingDependFieldValue extends MappingFieldValue {

    public MappingDependFieldValue(ExtendedDataEntity[] targetRows, IMappingField mappingField, Map<String, DynamicProperty> srcFldPropertys,
            BatchRequestManager batchRequestManager, ConvertContext context, DependEntityMap dependEntityMap) {
        super(targetRows, mappingField, srcFldPropertys, batchRequestManager, context, dependEntityMap);
    }
}
