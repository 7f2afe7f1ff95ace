package com.mitebex.apex.datasynchronizer.processor.field.validator;

import com.mitebex.apex.audit.SynchronizerAuditEvent;

/**
 * Checks a value before a field synchronizer sets it on the model object.
 */
public interface FieldValidator {

	/**
	 * @param partner the model object the value is meant for
	 * @param fieldName the model property name
	 * @param fieldType the model property type
	 * @param fieldValue the converted value
	 * @param orgId the organization being synchronized
	 * @return null when the value is valid, otherwise the audit event describing the problem
	 */
	public SynchronizerAuditEvent validate(Object partner, String fieldName, Class fieldType, Object fieldValue, long orgId);
}
