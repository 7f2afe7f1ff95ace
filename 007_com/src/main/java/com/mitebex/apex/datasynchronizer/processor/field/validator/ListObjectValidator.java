package com.mitebex.apex.datasynchronizer.processor.field.validator;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;

/**
 * Checks each object a list field refers to.
 */
public interface ListObjectValidator {

	/**
	 * @return true when the object may be put in the list
	 */
	public boolean validateObject(Object object);

	/**
	 * @return the audit event type describing why the object was rejected
	 */
	public TelviRoSyncAuditEventType getEventFailure(Object object);
}
