/*
 * Holds one page of process audit events and the total page count for
 * AuditDAO.ProcessAuditEventPage callers; the setter swaps a null list for an empty one.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.dao.AuditDAO;

import java.util.ArrayList;
import java.util.List;

public class AuditDAOImpl$ProcessAuditEventPageImpl implements AuditDAO.ProcessAuditEventPage {

	final AuditDAOImpl auditDAO;
	List<ProcessAuditEvent> processAuditEvents;
    int numberOfPages;

    public AuditDAOImpl$ProcessAuditEventPageImpl(AuditDAOImpl auditDAO) {
		this.auditDAO = auditDAO;
	}

	public List<ProcessAuditEvent> getProcessAuditEvents() {
		return processAuditEvents;
	}

	public void setProcessAuditEvents(List<ProcessAuditEvent> processAuditEvents) {
		// A null argument becomes a new empty list, so after any call to this setter the getter
		// never returns null.
		this.processAuditEvents = (processAuditEvents != null ? processAuditEvents:new ArrayList<ProcessAuditEvent>());
	}

	@Override
	public int getNumberOfPages() {
		return numberOfPages;
	}

	@Override
	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}
}
