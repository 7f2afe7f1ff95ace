package com.mitebex.foundation.audit;

import com.mitebex.foundation.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * the default audit event comparator compares audit events based on the timestamp, then on the id.
 */
public class AuditEventImpl$DefaultAuditEventComparator implements Comparator<AuditEvent> {

	/**
	 * compare two audit events based on timestamp and id.
	 * 
	 * @param auditEvent1
	 *            audit event to compare.
	 * @param auditEvent2
	 *            audit event to compare.
	 * @return the results of the comparison.
	 */
	@Override
	public int compare(final AuditEvent auditEvent1, final AuditEvent auditEvent2) {
		int ret;
		if (null == auditEvent1 || null == auditEvent2) {
			throw new ClassCastException(new LogProxy(AuditEventImpl$DefaultAuditEventComparator.class).logString(LogMessages.INVALID_COMP_EVENT));
		}
		ret = auditEvent1.getTimestamp().compareTo(auditEvent2.getTimestamp());
		if (ret == 0) {
			ret = auditEvent1.getId() < auditEvent2.getId() ? -1 : (auditEvent1.getId() > auditEvent2.getId() ? 1 : 0);
		}
		return ret;
	}
}
