package com.mitebex.apex.datasynchronizer.processor.field.validator;

import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;

import java.util.Map;

/**
 * Checks a whole row's model object before it is saved.
 */
public interface PreCommitRowValidator {

	/**
	 * @param modelObject the model object about to be saved
	 * @param orgId the organization being synchronized
	 * @param fieldSynchronizers the enabled field synchronizers of the row, keyed by field name
	 * @return null when the row is valid, otherwise the audit event describing the problem
	 */
	public SynchronizerAuditEvent validate(Object modelObject, long orgId, Map<String, FieldSynchronizer> fieldSynchronizers);
}
