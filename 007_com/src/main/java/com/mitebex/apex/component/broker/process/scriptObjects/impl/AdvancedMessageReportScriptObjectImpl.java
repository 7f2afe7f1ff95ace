/*
 * Builds a script view of a scenario status summary page. The constructor copies status counts,
 * response tallies and fill counts into maps. It then walks seven filtered notification lists,
 * adding each row's id to a ScriptVariable for that filter and wrapping the row so it can be
 * looked up by id. The interpreter-accessible getters only read these fields; no method but the
 * constructor writes them.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.component.broker.process.scriptObjects.AdvancedMessageReportScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.NotificationDetailsReportScriptObject;
import com.mitebex.apex.model.reports.NotificationDetailsReportRow;
import com.mitebex.apex.model.reports.ScenarioStatusSummaryPage;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdvancedMessageReportScriptObjectImpl extends TelviRoScriptObjectImpl implements AdvancedMessageReportScriptObject {
	/** Maps the status strings to the filled values */
	private Map<String, Integer> statusCounts;
	/** Maps the peoples response to the tallies for each response given */
	private Map<String, Integer> responseCounts;
	
	/**
	 * Keyed by fill name and filled in pairs, so both maps always hold the same keys.
	 */
	private Map<String, Integer> requiredFillCounts;
	private Map<String, Integer> currentFillCounts;
	
	private Integer requiredMiscFillCount;
	private Integer currentMiscFillCound;
	
	/**
	 * One id collection per notification filter, each filled from the page list read with the
	 * matching STRINGS key.
	 */
	private ScriptVariable populationNotifications;
	private ScriptVariable pendingNotifications;
	private ScriptVariable notifiedNotifications;
	private ScriptVariable successOneWayNotifications;
	private ScriptVariable successTwoWayNotifications;
	private ScriptVariable failureNotifications;
	private ScriptVariable notNotifiedNotifications;
	
	/**
	 * Holds one details wrapper per notification id; an id found under several filters keeps the
	 * wrapper from the last filter processed.
	 */
	private Map<String, NotificationDetailsReportScriptObjectImpl> notificationMap;
	
	/** Lookup keys for the status counts and the notification filters */
	private static final String[] STRINGS;
	
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		// Decodes each key by XOR with a repeating five value sequence
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
					case 0:
						mask = 39;
						break;
					case 1:
						mask = 4;
						break;
					case 2:
						mask = 52;
						break;
					case 3:
						mask = 82;
						break;
					default:
						mask = 78;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			// Interning lets equal keys share one String instance; map lookups still compare with
			// equals.
			STRINGS[index] = new String(chars).intern();
		}
	}
	
	public AdvancedMessageReportScriptObjectImpl(ScenarioStatusSummaryPage page){
		
		// Must run first: every put and addValue below needs the collections this creates.
		initializeMaps();
			
		// The page's status counts are stored under the lookup keys that getStatusCount takes as
		// names.
		statusCounts.put(STRINGS[12], page.getRecipientCount());
		statusCounts.put(STRINGS[6], page.getNotYetNotifiedCount());
		statusCounts.put(STRINGS[4], page.getNotifiedCount());
		statusCounts.put(STRINGS[9], page.getSuccessOneWayCount());
		statusCounts.put(STRINGS[1], page.getSuccessTwoWayCount());
		statusCounts.put(STRINGS[7], new Integer(page.getFailed()));
		statusCounts.put(STRINGS[10], page.getNotNotifiedCount());
		
		// Replaces the empty map made by initializeMaps with the one the page returns; no copy is
		// made here.
		responseCounts = page.getResponseTallyMap();
		
		for(Iterator<String> i = page.getFillCountMap().keySet().iterator(); i.hasNext();){
			String fillName = i.next();
			List<String> counts = page.getFillCountMap().get(fillName);
			// Entries that are null or do not have exactly two values are skipped, so hasFillCount
			// is false for them. For a list such as ["10", "4"], 10 becomes the required count and
			// 4 the current count. A value that is not an integer makes the constructor throw
			// NumberFormatException.
			if(counts != null && counts.size() == 2){
				requiredFillCounts.put(fillName, new Integer(counts.get(0)));
				currentFillCounts.put(fillName, new Integer(counts.get(1)));
			}
		}
		
		requiredMiscFillCount = new Integer(page.getMiscRequiredFillCount());
		currentMiscFillCound = new Integer(page.getMiscCurrentFillCount());
		
		
		// Each filter list is fetched twice, once for the null check and again for iterating. Rows
		// with a null id are skipped, so they appear in neither the id collection nor
		// notificationMap.
		if(page.getFilteredPersonNotificationsDetails(STRINGS[5]) != null){
			for (Iterator<NotificationDetailsReportRow> notificationReportObjectImplItr = page.getFilteredPersonNotificationsDetails(STRINGS[5]).iterator(); notificationReportObjectImplItr.hasNext();) {
				NotificationDetailsReportRow notificationReportObjectImpl = notificationReportObjectImplItr.next();
				if(notificationReportObjectImpl.getId() != null){
					populationNotifications.addValue(notificationReportObjectImpl.getId(), true);
					notificationMap.put(notificationReportObjectImpl.getId(), new NotificationDetailsReportScriptObjectImpl(notificationReportObjectImpl));
				}
			}
		}
		
		if(page.getFilteredPersonNotificationsDetails(STRINGS[11]) != null){
			for (Iterator<NotificationDetailsReportRow> notificationReportObjectImplItr = page.getFilteredPersonNotificationsDetails(STRINGS[11]).iterator(); notificationReportObjectImplItr.hasNext();) {
				NotificationDetailsReportRow notificationReportObjectImpl = notificationReportObjectImplItr.next();
				if(notificationReportObjectImpl.getId() != null){
					pendingNotifications.addValue(notificationReportObjectImpl.getId(), true);
					notificationMap.put(notificationReportObjectImpl.getId(), new NotificationDetailsReportScriptObjectImpl(notificationReportObjectImpl));
				}
			}
		}
		
		if(page.getFilteredPersonNotificationsDetails(STRINGS[3]) != null){
			for (Iterator<NotificationDetailsReportRow> notificationReportObjectImplItr = page.getFilteredPersonNotificationsDetails(STRINGS[3]).iterator(); notificationReportObjectImplItr.hasNext();) {
				NotificationDetailsReportRow notificationReportObjectImpl = notificationReportObjectImplItr.next();
				if(notificationReportObjectImpl.getId() != null){
					notifiedNotifications.addValue(notificationReportObjectImpl.getId(), true);
					notificationMap.put(notificationReportObjectImpl.getId(), new NotificationDetailsReportScriptObjectImpl(notificationReportObjectImpl));
				}
			}
		}
		
		if(page.getFilteredPersonNotificationsDetails(STRINGS[0]) != null){
			for (Iterator<NotificationDetailsReportRow> notificationReportObjectImplItr = page.getFilteredPersonNotificationsDetails(STRINGS[0]).iterator(); notificationReportObjectImplItr.hasNext();) {
				NotificationDetailsReportRow notificationReportObjectImpl = notificationReportObjectImplItr.next();
				if(notificationReportObjectImpl.getId() != null){
					successOneWayNotifications.addValue(notificationReportObjectImpl.getId(), true);
					notificationMap.put(notificationReportObjectImpl.getId(), new NotificationDetailsReportScriptObjectImpl(notificationReportObjectImpl));
				}
			}
		}
		
		if(page.getFilteredPersonNotificationsDetails(STRINGS[2]) != null){
			for (Iterator<NotificationDetailsReportRow> notificationReportObjectImplItr = page.getFilteredPersonNotificationsDetails(STRINGS[2]).iterator(); notificationReportObjectImplItr.hasNext();) {
				NotificationDetailsReportRow notificationReportObjectImpl = notificationReportObjectImplItr.next();
				if(notificationReportObjectImpl.getId() != null){
					successTwoWayNotifications.addValue(notificationReportObjectImpl.getId(), true);
					notificationMap.put(notificationReportObjectImpl.getId(), new NotificationDetailsReportScriptObjectImpl(notificationReportObjectImpl));
				}
			}
		}
		
		// STRINGS[7] serves here as a filter name and, above, as the key for the failed count.
		if(page.getFilteredPersonNotificationsDetails(STRINGS[7]) != null){
			for (Iterator<NotificationDetailsReportRow> notificationReportObjectImplItr = page.getFilteredPersonNotificationsDetails(STRINGS[7]).iterator(); notificationReportObjectImplItr.hasNext();) {
				NotificationDetailsReportRow notificationReportObjectImpl = notificationReportObjectImplItr.next();
				if(notificationReportObjectImpl.getId() != null){
					failureNotifications.addValue(notificationReportObjectImpl.getId(), true);
					notificationMap.put(notificationReportObjectImpl.getId(), new NotificationDetailsReportScriptObjectImpl(notificationReportObjectImpl));
				}
			}
		}
		
		if(page.getFilteredPersonNotificationsDetails(STRINGS[8]) != null){
			for (Iterator<NotificationDetailsReportRow> notificationReportObjectImplItr = page.getFilteredPersonNotificationsDetails(STRINGS[8]).iterator(); notificationReportObjectImplItr.hasNext();) {
				NotificationDetailsReportRow notificationReportObjectImpl = notificationReportObjectImplItr.next();
				if(notificationReportObjectImpl.getId() != null){
					notNotifiedNotifications.addValue(notificationReportObjectImpl.getId(), true);
					notificationMap.put(notificationReportObjectImpl.getId(), new NotificationDetailsReportScriptObjectImpl(notificationReportObjectImpl));
				}
			}
		}
		
	}
	
	/**
	 * Fills all but the two misc counts, which the constructor sets directly.
	 */
	private void initializeMaps(){
		statusCounts = new HashMap<String, Integer>();
		responseCounts = new HashMap<String, Integer>();
		requiredFillCounts = new HashMap<String, Integer>();
		currentFillCounts = new HashMap<String, Integer>();
		populationNotifications = new ScriptVariable();
		pendingNotifications = new ScriptVariable();
		notifiedNotifications = new ScriptVariable();
		successOneWayNotifications = new ScriptVariable();
		successTwoWayNotifications = new ScriptVariable();
		failureNotifications = new ScriptVariable();
		notNotifiedNotifications = new ScriptVariable();
		notificationMap = new HashMap<String, NotificationDetailsReportScriptObjectImpl>();
	}
	
	@InterpreterAccessable
	public Integer getStatusCount(String name) {
		// Returns null for any name that is not one of the seven status keys.
		return statusCounts.get(name);
	}

	@InterpreterAccessable
	public Integer getResponseCount(String responseName) {
		// Reads the map taken from the page, so its keys are the page's response names.
		return responseCounts.get(responseName);
	}

	@InterpreterAccessable
	public boolean hasFillCount(String fillName) {
		// Only the required map is checked; the constructor always writes both fill maps together,
		// so this also answers for getCurrentFillCount.
		return requiredFillCounts.containsKey(fillName);
	}

	@InterpreterAccessable
	public Integer getRequiredFillCount(String fillName) {
		return requiredFillCounts.get(fillName);
	}

	@InterpreterAccessable
	public Integer getCurrentFillCount(String fillName) {
		return currentFillCounts.get(fillName);
	}
	
	@InterpreterAccessable
	public Integer getRequiredMiscFillCount(){
		return requiredMiscFillCount;
	}
	
	@InterpreterAccessable
	public Integer getCurrentMiscFillCount(){
		return currentMiscFillCound;
	}
	
	/**
	 * These getters return the stored ScriptVariable itself, so any change a script makes to it is
	 * seen by later calls.
	 */
	@InterpreterAccessable
	public ScriptVariable getPopulationNotificationIds() {
		return populationNotifications;
	}

	@InterpreterAccessable
	public ScriptVariable getPendingNotificationIds() {
		return pendingNotifications;
	}

	@InterpreterAccessable
	public ScriptVariable getNotifiedNotificationIds() {
		return notifiedNotifications;
	}

	@InterpreterAccessable
	public ScriptVariable getSuccessOneWayNotificationIds() {
		return successOneWayNotifications;
	}

	@InterpreterAccessable
	public ScriptVariable getSuccessTwoWayNotificationIds() {
		return successTwoWayNotifications;
	}

	@InterpreterAccessable
	public ScriptVariable getNotNotifiedNotificationsIds() {
		return notNotifiedNotifications;
	}

	@InterpreterAccessable
	public ScriptVariable getFailureNotificationIds() {
		return failureNotifications;
	}

	@InterpreterAccessable
	public NotificationDetailsReportScriptObject getNotificationDetails(String notificationId){
		// Returns null for an unknown id or one that belonged to a row without an id.
		return notificationMap.get(notificationId);
	}
	
	@Override
	public List<Object> registerRequired() {
		// Delegates to the inherited createRequiredList without adding anything of its own.
		return createRequiredList();
	}	
}
