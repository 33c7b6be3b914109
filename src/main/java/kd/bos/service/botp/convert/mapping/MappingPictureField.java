/*
 * Maps a picture field during conversion. The value comes from the first source row rather than a
 * sum. When the mapped value is a non-blank string, the attachment service raises that value's
 * reference count.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.service.ServiceFactory;

public class MappingPictureField extends MappingField{
	@Override
	public FieldSumType getFieldSumType() {
		// First is used so that several source rows collapse to a single picture value instead of
		// being combined.
		return FieldSumType.First;
	}
	
	@Override
	public synchronized Object calcMapValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
		// The base mapping produces the value, and this override only adds the reference-count
		// side effect on top of it.
		Object newFieldValue = super.calcMapValue(fldProperties,sourceRows);
		// Null or blank values are skipped, so empty pictures never call the attachment service.
		if(StringUtils.isNotBlank(newFieldValue)) {
			IAttachmentService attachmentService = (IAttachmentService) ServiceFactory.getService(IAttachmentService.class);
			attachmentService.increaseRefCount(newFieldValue.toString());
		}
		
		return newFieldValue;
	}
}
