/*
 * Writes audit events through an AuditDAO, either at once or buffered per thread, and turns raw
 * synchronizer events into report rows. bind() installs a thread-local list; while it is bound,
 * saves append to that list instead of reaching the DAO, flush() hands the whole list to the DAO
 * in one call and empties it, and unbind() drops it. The phone overloads fill in defaults and
 * funnel into the full version, which builds a PhoneCallAuditEvent and saves it through the same
 * logging path. getSynchronizationEvents skips to the first SYSTEM_START event, then groups runs
 * of consecutive events that share a synchronization name into rows with populateRow.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.DatasyncJobDetailsAuditEvent;
import com.mitebex.apex.audit.PhoneCallAuditEvent;
import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.UserServiceProviderAuditEvent;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.model.reports.SynchronizerAuditRow;
import com.mitebex.apex.model.reports.SynchronizerFailureAuditRow;
import com.mitebex.apex.model.reports.SynchronizerTableAuditRow;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.LogMessages;
import com.mitebex.foundation.audit.AuditEvent;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AuditServiceImpl extends FoundationObject implements AuditService {

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.AuditService#isPartitionPruneAvailable()
	 */
	@Override
	public Boolean isPartitionPruneAvailable() {
		return getAuditDAO().isPartitionPruneAvailable();
	}
	
	/**
	 * Saves or updates the audit event if transaction buffering is not activated.  If it is activated, the
	 * audit event is saved on the threadlocal list for persistence upon flush.
	 * 
	 * @param auditEvent The audit event to be saved or buffered.
	 */
	@Override
	public void saveOrUpdateAuditEvent(AuditEvent auditEvent) {
		// Every event saved through this method is logged, whether it is then buffered or written.
		logInfo(LogMessages.AUDIT_EVENT_OCCURRED, new Object[]{auditEvent.toString()});
		saveOrUpdateWithoutLogging(auditEvent);
	}

	@Override
	public void saveOrUpdateWithoutLogging(AuditEvent auditEvent) {
		// The list is non-null only between bind() and unbind() on the calling thread, so other
		// threads still write straight to the DAO.
		List<AuditEvent> deferredAuditEvents = getDeferredAuditEvents();
		if (deferredAuditEvents != null) {
			deferredAuditEvents.add(auditEvent);
		} else {
			getAuditDAO().saveOrUpdateAuditEvent(auditEvent);
		}
	}
	
	/**
	 * @return the auditDAO
	 */
	public AuditDAO getAuditDAO() {
		return auditDAO;
	}

	public void setAuditDAO(AuditDAO auditDAO) {
		this.auditDAO = auditDAO;
	}

	private AuditDAO auditDAO;
	
	@Override
	public List<SynchronizerAuditRow> getSynchronizationEvents(String organization) {
		List<SynchronizerAuditRow> rows = new ArrayList<SynchronizerAuditRow>();
		List<SynchronizerAuditEvent> events = getAuditDAO().getSynchronizerLevelEvents(organization);

		// Events before the first SYSTEM_START are ignored; if there is none, the size comes back
		// and the check below returns an empty list.
		Integer ptr = findFirstSystemStart(events);
		
		if (ptr == events.size()) {
			return rows;
		}
		
		// create an array list of SynchronizerAuditRows
		while (ptr < events.size()) {
			SynchronizerAuditRow newRow = new SynchronizerAuditRow();
			// populateRow returns the index just past the events it consumed, so the loop ends
			// once that index reaches the list size; later rows start at whatever event follows,
			// not only at a SYSTEM_START.
			ptr = populateRow(newRow, events, ptr);
			rows.add(newRow);
		}
		
		return rows;
	}
	
	protected Integer findFirstSystemStart(List<SynchronizerAuditEvent> events) {
		Integer ptr = 0;

		while (ptr < events.size()) {
			SynchronizerAuditEvent sae = events.get(ptr);
			if (sae.getSyncAuditEventType() == TelviRoSyncAuditEventType.SYSTEM_START) {
				return ptr;
			}
			ptr = ptr + 1;
		}
		// no system start, end of list no points left
		return events.size();

	}
	
	/**
	 * Fills one row from events[ptr] onward and returns where the next row starts. Example:
	 * names/types [A start, A file, A complete, B start] from ptr 0 consume indexes 1 and 2, break
	 * on the complete event and return 3; [A start, A file, B start] reaches index 2, steps back
	 * to 1 and returns 2.
	 */
	private int populateRow(SynchronizerAuditRow row, List<SynchronizerAuditEvent> events, int ptr) {

		SynchronizerAuditEvent startEvent;
		SynchronizerAuditEvent currentEvent;
		String rowSyncName;
		String currentName;
		
		startEvent = events.get(ptr);
		rowSyncName = startEvent.getSynchronizationName();
		
		// currentEvent starts as the start event, so the name test passes on the first loop check.
		currentEvent = events.get(ptr);
		currentName = currentEvent.getSynchronizationName();
		
		row.setStartTime(startEvent.getTimestamp());
		row.setSynchronizerName(rowSyncName);
		// Stays FAILURE unless a SYSTEM_COMPLETE event with the same name is reached.
		row.setFinalStatus(TelviRoSyncStatusType.FAILURE);
		
		// ptr < size - 1 keeps ptr + 1 a valid index; if the start event is the last one, the loop
		// is skipped and no end time is set.
		while (ptr < events.size() - 1 && currentName.equals(rowSyncName)) {
			
			ptr++;
			currentEvent = events.get(ptr);
			currentName = currentEvent.getSynchronizationName();
			if (!currentName.equals(rowSyncName)) {
				// Stepping back makes the final increment point at the event with the new name, so
				// that event opens the next row.
				ptr--;
				break;
			}
			row.setEndTime(currentEvent.getTimestamp());

			TelviRoSyncAuditEventType currentType = currentEvent.getSyncAuditEventType();
			
			if (currentType == TelviRoSyncAuditEventType.FILE) {
				row.setFile(currentEvent.getConfigFile());
			}
			else if (currentType == TelviRoSyncAuditEventType.SYSTEM_COMPLETE) {
				row.setEndTime(currentEvent.getTimestamp());
				row.setFinalStatus(currentEvent.getStatus());
				// ptr stays on the complete event, so any following events with the same name
				// begin a new row.
				break;
			}
			
			row.setEndTime(currentEvent.getTimestamp());
			
		}
		
		ptr++;
		return ptr; //return the new start point for the next row
	}

	@Override
	public List<SynchronizerTableAuditRow> getSynchronizationTableCounts(String synchronizationName) {
		return getAuditDAO().getSynchronizationTableCounts(synchronizationName);
	}
	
	@Override
	public List<SynchronizerFailureAuditRow> getSynchroniationTableFailures(String synchronizationName, 
			String organization, String tableName) {
		return getAuditDAO().getSynchroniationTableFailures(synchronizationName, organization, tableName);
	}

	@Override
	public UserServiceProviderAuditEvent getLastUserServiceProviderAuditEvent(long userServiceProviderId) {
		return getAuditDAO().getLastUserServiceProviderAuditEvent(userServiceProviderId);
	}
	
	@Override
	public ProtocolServiceProviderAuditEvent getLastProtocolServiceProviderAuditEvent(long protocolProviderId) {
		return getAuditDAO().getLastProtocolServiceProviderAuditEvent(protocolProviderId);
	}

	@Override
	public void savePhoneAuditEvent(String callUid, String countryCode, String phoneNumber,
			Long personId, Long deviceId, Long ntfnId, Long nodeId, TelviRoAuditEventType type, String message, Long orgId) {
		// Defaults are a null conference, externalConference false and no protocol provider.
		savePhoneAuditEvent(callUid, countryCode, phoneNumber, personId, deviceId,
				ntfnId, nodeId, type, message, null, false, orgId, null);
	}
	
	@Override
	public void savePhoneAuditEvent(String callUid, String countryCode, String phoneNumber,
			Long personId, Long deviceId, Long ntfnId, Long nodeId, TelviRoAuditEventType type,
			String message, Long conferenceId, Boolean externalConference, Long orgId) {
		// Adds no protocol provider to the caller's values.
		savePhoneAuditEvent(callUid, countryCode, phoneNumber, personId,
				deviceId, ntfnId, nodeId, type, message, conferenceId,
				externalConference, orgId, null);
	}

	@Override
	public void savePhoneAuditEvent(String callUid, String countryCode, String phoneNumber,
			Long personId, Long deviceId, Long ntfnId, Long nodeId, TelviRoAuditEventType type,
			String message, Long conferenceId, Boolean externalConference, Long orgId, Long protocolProviderId) {
		
		// An empty call id is only logged; the event is still built and saved.
		if (StringUtility.isEmptyString(callUid)) {
			logError(LogMessages.CALLUID_IS_NULL, new Object[] {type, message, 
					callUid, nodeId, phoneNumber, personId,	ntfnId, 
					conferenceId, externalConference, countryCode});
		}
		
		PhoneCallAuditEvent phoneEvent = new PhoneCallAuditEvent(orgId);
		phoneEvent.setApAuditEventType(type);
		phoneEvent.setAuditMessage(message);
		phoneEvent.setUniqueCallId(callUid);
		phoneEvent.setNodeId(nodeId);
		phoneEvent.setCountry(countryCode);
		phoneEvent.setPhoneNumber(phoneNumber);
		phoneEvent.setPersonId(personId);
		phoneEvent.setDeviceId(deviceId);
		phoneEvent.setNtfnId(ntfnId);
		phoneEvent.setConferenceId(conferenceId);
		phoneEvent.setExternalConference(externalConference);
		phoneEvent.setProtocolProviderId(protocolProviderId);
		
		// Goes through the logging save, so it is buffered if this thread has called bind().
		saveOrUpdateAuditEvent(phoneEvent);
	}

	@Override
	public List<DatasyncJobDetailsAuditEvent> getSyncJobDetailsAuditEvent(String synchronizationName) {
		return getAuditDAO().getSyncJobDetailsAuditEvent(synchronizationName);
	}

	/**
	 * Sets up the threadlocal list so that audit events are buffered until flush. If a list
	 * is already bound, it is left unchanged.
	 * 
	 * This method is idempotent.
	 */
	@Override
	public void bind() {
		// Leaves an existing list alone, so events already buffered are not lost by a second
		// bind().
		if( localQueue.get() == null ) {
			localQueue.set(new LinkedList<AuditEvent>());
		}
	}

	/**
	 * If audit write caching has been turned on, we persist those events now.
	 * @throws InterruptedException 
	 */
	@Override
	public void flush() throws InterruptedException {
		List<AuditEvent> deferredAuditEvents = localQueue.get();
		if( deferredAuditEvents != null ) {
			// If the DAO call throws, the clear below is skipped and the events stay buffered.
			// After a flush the list stays bound, so buffering continues until unbind().
			getAuditDAO().saveOrUpdateAuditEvents(deferredAuditEvents);
			localQueue.get().clear();
		}
	}

	/**
	 * Wait until the given audit event has persisted.
	 * @throws InterruptedException 
	 * @throws TimeoutException 
	 */
	@Override
	public void waitForPersist(long eventId, long timeout, TimeUnit units) throws TimeoutException, InterruptedException {
		// Blocking and the timeout are handled by the DAO; a TimeoutException or
		// InterruptedException from it propagates to the caller.
		getAuditDAO().waitForPersist(eventId, timeout, units);
	}

	@Override
	public void unbind() {
		// Events still in the list are discarded unless flush() ran first.
		localQueue.remove();
	}

	private List<AuditEvent> getDeferredAuditEvents() {
		return localQueue.get();
	}

	/**
	 * Static, so every instance of this class on a thread shares the same buffer.
	 */
	private static final ThreadLocal<List<AuditEvent>> localQueue = new ThreadLocal<List<AuditEvent>>();

	@Override
	public List<PhoneCallAuditEvent> getPhoneAuditEventsForNotification(long ntfnId) {
		return auditDAO.getPhoneAuditEventsForNotification(ntfnId);
	}
}
