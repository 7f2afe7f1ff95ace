package com.mitebex.apex.services;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.UserServiceProviderAuditEvent;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.model.reports.SynchronizerAuditRow;
import com.mitebex.apex.model.reports.SynchronizerFailureAuditRow;
import com.mitebex.apex.model.reports.SynchronizerTableAuditRow;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.audit.AuditEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the Audit Service interface. This contains all of the methods for Auditing services.
 */
public class AuditServiceImpl extends FoundationObject implements AuditService {

	/**
	 * Injected through setAuditDAO. The getter does not check it for null.
	 */
	private AuditDAO auditDAO;

	@Override
	public Boolean isPartitionPruneAvailable() {
		return getAuditDAO().isPartitionPruneAvailable();
	}

	/**
	 * The event is logged before it is saved, so it is logged even if the save then fails. A null
	 * event throws when its toString is called, before anything is saved.
	 */
	@Override
	public void saveOrUpdateAuditEvent(AuditEvent auditEvent) {
		// log the audit event info at the info level, and then save
		logInfo(com.mitebex.foundation.LogMessages.AUDIT_EVENT_OCCURRED, auditEvent.toString());
		getAuditDAO().saveOrUpdateAuditEvent(auditEvent);
	}

	@Override
	public void saveOrUpdateWithoutLogging(AuditEvent auditEvent) {
		// save the audit, but dont log it.
		getAuditDAO().saveOrUpdateAuditEvent(auditEvent);
	}

	// Helpers
	public AuditDAO getAuditDAO() {
		return auditDAO;
	}

	public void setAuditDAO(AuditDAO auditDAO) {
		this.auditDAO = auditDAO;
	}

	@Override
	public List<SynchronizerAuditRow> getSynchronizationEvents(String organization) {

		List<SynchronizerAuditRow> rows = new ArrayList<SynchronizerAuditRow>();

		// Events are read in the order the DAO returns them. Rows are built from consecutive runs
		// of that order.
		List<SynchronizerAuditEvent> synchronizerLevelEvents = getAuditDAO()
				.getSynchronizerLevelEvents(organization);

		// first SYSTEM_START
		int ptr = findFirstSystemStart(synchronizerLevelEvents);
		if (ptr == synchronizerLevelEvents.size()) {
			return rows;
		}

		while (ptr < synchronizerLevelEvents.size()) {
			SynchronizerAuditRow newRow = new SynchronizerAuditRow();
			// populateRow always returns an index greater than ptr, so this loop ends.
			ptr = populateRow(newRow, synchronizerLevelEvents, ptr);
			rows.add(newRow);
		}
		return rows;
	}

	/**
	 * Finds the index of the first system start. Basically finds the first SYSTEM_START event in
	 * the event datastructure.
	 *
	 * @param events
	 *            events to search
	 * @return index of the first SYSTEM_START event, or the size of the list if there is none
	 */
	protected Integer findFirstSystemStart(List<SynchronizerAuditEvent> events) {

		Integer ptr = 0;
		while (ptr < events.size()) {
			SynchronizerAuditEvent sae = events.get(ptr);
			if (sae.getSyncAuditEventType() == TelviRoSyncAuditEventType.SYSTEM_START) {
				return ptr;
			}
			ptr++;
		}
		// Returns the list size as "not found", which callers compare against.
		return events.size();
	}

	private int populateRow(SynchronizerAuditRow row,
			List<SynchronizerAuditEvent> events, int ptr) {

		// A row begins at the event at ptr, whatever its type. Its name sets which run of events
		// belongs to the row.
		SynchronizerAuditEvent startEvent = events.get(ptr);
		String rowSyncName = startEvent.getSynchronizationName();

		SynchronizerAuditEvent currentEvent = events.get(ptr);
		String currentName = currentEvent.getSynchronizationName();

		row.setStartTime(startEvent.getTimestamp());
		row.setSynchronizerName(rowSyncName);
		// A row without a SYSTEM_COMPLETE event keeps FAILURE.
		row.setFinalStatus(TelviRoSyncStatusType.FAILURE /*
															 * we'll assume failure
															 * until it completes.
															 */);

		// Stops at the last index so that ptr + 1 stays in range. A row whose start is the last
		// event gets no end time.
		while (ptr < events.size() - 1 && currentName.equals(rowSyncName)) {
			ptr++;
			currentEvent = events.get(ptr);
			currentName = currentEvent.getSynchronizationName();
			if (!currentName.equals(rowSyncName)) {
				// this event begins the next row
				return ptr;
			}

			// when the name changes, we have a new row or the end
			// which ever comes first.
			row.setEndTime(currentEvent.getTimestamp());

			TelviRoSyncAuditEventType currentType = currentEvent.getSyncAuditEventType();
			if (currentType == TelviRoSyncAuditEventType.FILE) {
				row.setFile(currentEvent.getConfigFile());
			} else if (currentType == TelviRoSyncAuditEventType.SYSTEM_COMPLETE) {
				row.setEndTime(currentEvent.getTimestamp());
				row.setFinalStatus(currentEvent.getStatus());
				// Example: at indexes 0 to 3 the events are start a, FILE a, SYSTEM_COMPLETE a,
				// start b. The loop reads 1 and 2, breaks at 2, and the increment below returns 3,
				// where the next row begins.
				break;
			}

			row.setEndTime(currentEvent.getTimestamp());
		}

		// increment to the next start event if there is one.
		ptr++;

		// Equals the list size after the last row, which ends the caller's loop.
		return ptr;
	}

	@Override
	public List<SynchronizerTableAuditRow> getSynchronizationTableCounts(
			String synchronizationName) {
		return getAuditDAO().getSynchronizationTableCounts(synchronizationName);
	}

	@Override
	public List<SynchronizerFailureAuditRow> getSynchroniationTableFailures(
			String synchronizationName, String organization, String tableName) {

		return getAuditDAO().getSynchroniationTableFailures(synchronizationName,
				organization, tableName);
	}

	@Override
	public UserServiceProviderAuditEvent getLastUserServiceProviderAuditEvent(
			long userServiceProviderId) {
		return getAuditDAO().getLastUserServiceProviderAuditEvent(
				userServiceProviderId);
	}

	@Override
	public ProtocolServiceProviderAuditEvent getLastProtocolServiceProviderAuditEvent(
			long protocolProviderId) {
		return getAuditDAO().getLastProtocolServiceProviderAuditEvent(
				protocolProviderId);
	}
}
