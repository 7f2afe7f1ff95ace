/*
 * Runtime error that carries a SynchronizerAuditEvent next to its message. Code that catches a
 * proxy failure can then log the exact field-level event the proxy built, rather than only a
 * string.
 */
package com.mitebex.apex.datasynchronizer.exceptions;

import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Indicates that a proxy object could not build its model object from the staged values. The audit
 * event describing the rejected field travels with the exception; the catcher logs it.
 */
public class TelviRoProxyException extends TelviRoRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once in the constructor and never replaced, so getAuditEvent always returns the instance
	 * the thrower built.
	 */
	private final SynchronizerAuditEvent auditEvent;

	/**
	 * Constructor
	 * @param auditEvent - the event describing the failure; its audit message is the exception message
	 */
	public TelviRoProxyException(SynchronizerAuditEvent auditEvent) {
		// The event must not be null: its audit message is read before anything is stored, so a
		// null event fails right here with a NullPointerException.
		super(auditEvent.getAuditMessage());
		this.auditEvent = auditEvent;
	}

	/**
	 * @return the audit event describing the failure
	 */
	public SynchronizerAuditEvent getAuditEvent() {
		return auditEvent;
	}
}
