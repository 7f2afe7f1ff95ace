/*
 * Builds a scenario status report page from an event summary page and an enhanced message, passing
 * most scalar fields straight through from one or the other and formatting several numbers as
 * strings. Notification rows come from the event summary as two lists, one person-level and one
 * device-level. Status filtering looks up a filter option in a fixed map built once in the
 * constructor, while response filtering matches a response text. The two map methods join these
 * lists, keying each surviving person row to the device rows whose parent id equals that person
 * row's id. The fill-count and response-tally maps are handed back as given.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.EnhancedMessageCompletionStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ScenarioStatusSummaryPageImpl implements ScenarioStatusSummaryPage {

	/**
	 * Orders person rows by completed time, then by display name, and serves as the key order of
	 * the report maps; two rows equal on both fields count as a single key.
	 */
	private class NDRWComparator implements Comparator<NotificationDetailsReportRow> {

		public int compare(NotificationDetailsReportRow o1, NotificationDetailsReportRow o2) {
			int result = o1.getCompletedTime().compareTo(o2.getCompletedTime());
			if (result == 0)
				result = o1.getDisplayName().compareTo(o2.getDisplayName());
			return result;
		}
	}

	private enum NotificationLevel {
		PERSON, DEVICE;
	}

	private EventSummaryPage eventSummaryPage;
	private EnhancedMessage enhancedMessage;
	private Map<String, List<String>> fillCountMap;
	private Map<String, Integer> responseTallyMap;
	/**
	 * Maps each filter option name to the status strings it admits; it is filled once by
	 * buildStatusFilterMap and only read afterwards.
	 */
	private Map<String, List<String>> statusFilterMap;
	/**
	 * Set only through setMiscCurrentFillCount, and reported as 0 until then.
	 */
	private int miscCurrentFillCount;

	/**
	 * All four arguments are required, and checkValid throws TelviRoInvalidArgumentException if
	 * any is null. Both maps are kept by reference, not copied.
	 */
	public ScenarioStatusSummaryPageImpl(EventSummaryPage eventSummaryPage, EnhancedMessage enhancedMessage, Map<String, List<String>> fillCountMap, Map<String, Integer> responseTallyMap) {
		this.eventSummaryPage = eventSummaryPage;
		this.enhancedMessage = enhancedMessage;
		this.fillCountMap = fillCountMap;
		this.responseTallyMap = responseTallyMap;
		// Validation runs before the filter map is built, so a null argument fails the constructor
		// before any further work is done.
		checkValid();
		// The map must exist before buildStatusFilterMap writes into it.
		statusFilterMap = new HashMap<String, List<String>>();
		buildStatusFilterMap();
	}

	private void checkValid() {
		if (eventSummaryPage == null || enhancedMessage == null || fillCountMap == null || responseTallyMap == null)
			throw new TelviRoInvalidArgumentException();
	}

	public boolean isTest() {
		return enhancedMessage.getIsTestMode();
	}

	public String getScenarioName() {
		return enhancedMessage.getName();
	}

	public Collection<Predicate> getAttributes() {
		return enhancedMessage.getPredicates();
	}

	public long getEnhancedMessageId() {
		return enhancedMessage.getId();
	}

	public String getMessage() {
		return enhancedMessage.getMessage();
	}

	public String getIncidentId() {
		return eventSummaryPage.getIncidentId();
	}

	public String getTimeStamp() {
		return eventSummaryPage.getTimeStamp();
	}

	public int getRecipientCount() {
		return eventSummaryPage.getRecipientCount();
	}

	public int getSuccessOneWayCount() {
		return eventSummaryPage.getSuccessOneWayCount();
	}

	public int getSuccessTwoWayCount() {
		return eventSummaryPage.getSuccessTwoWayCount();
	}

	public int getNotYetNotifiedCount() {
		return eventSummaryPage.getNotYetNotifiedCount();
	}

	public int getNotifiedCount() {
		// Derived rather than read: with 3 one-way and 2 two-way successes this reports 5.
		return eventSummaryPage.getSuccessOneWayCount() + eventSummaryPage.getSuccessTwoWayCount();
	}

	public int getNotNotifiedCount() {
		return eventSummaryPage.getNotNotifiedCount();
	}

	public String getLauncher() {
		Person launcher = enhancedMessage.getLauncher();
		// No launcher yields an empty string rather than null; the halter and last-action-user
		// getters follow the same rule.
		return launcher == null ? "" : launcher.getDisplayName();
	}

	public String getHalter() {
		Person halter = enhancedMessage.getHalter();
		return halter == null ? "" : halter.getTargetName();
	}

	public String getLastActionUser() {
		String lastActionUser = enhancedMessage.getLastActionUser();
		return lastActionUser == null ? "" : lastActionUser;
	}

	public String getDuration() {
		int durationInSec = enhancedMessage.getDuration();
		int multiplier = enhancedMessage.getDurationDisplay().getSecondsMultiplier();
		// Integer division drops the remainder: a duration of 5400 with a multiplier of 3600 gives
		// "1", and 7199 gives "1" as well.
		return new StringBuilder().append((durationInSec / multiplier)).toString();
	}

	public String getDurationDisplay() {
		return enhancedMessage.getDurationDisplay().getFormattedName();
	}

	public String getEventId() {
		return eventSummaryPage.getEventId();
	}

	public String getMiscRequiredFillCount() {
		return new StringBuilder().append(enhancedMessage.getAdditionalFillCount()).toString();
	}

	public void setMiscCurrentFillCount(int count) {
		miscCurrentFillCount = count;
	}

	public String getMiscCurrentFillCount() {
		return new StringBuilder().append(miscCurrentFillCount).toString();
	}

	public Map<String, List<String>> getFillCountMap() {
		return fillCountMap;
	}

	public Collection<NotificationDetailsReportRow> getAllDeviceNotificationsDetails() {
		return eventSummaryPage.getNotificationDetailsList();
	}

	public Collection<NotificationDetailsReportRow> getAllPersonNotificationsDetails() {
		return eventSummaryPage.getPersonNotificationDetailsList();
	}

	/**
	 * Keeps the rows whose status is in filterStatus, taken from the device or person list by
	 * level, in their original order. A null filter list, which an unknown filter option produces,
	 * returns null instead of an empty list.
	 */
	private Collection<NotificationDetailsReportRow> filteredNotificationsDetails(List<String> filterStatus, NotificationLevel level) {
		if (filterStatus == null)
			return null;
		List<NotificationDetailsReportRow> filteredNotificationsDetails = new ArrayList<NotificationDetailsReportRow>();
		List<NotificationDetailsReportRow> notificationsDetailList = level == NotificationLevel.DEVICE ? eventSummaryPage.getNotificationDetailsList() : eventSummaryPage.getPersonNotificationDetailsList();
		for (NotificationDetailsReportRow row : notificationsDetailList) {
			if (filterStatus.contains(row.getStatus()))
				filteredNotificationsDetails.add(row);
		}
		return filteredNotificationsDetails;
	}

	public Collection<NotificationDetailsReportRow> getFilteredDeviceNotificationsDetails(String filterOption) {
		// "All", in any case, bypasses the filter map and returns the unfiltered list. Any other
		// option is looked up case-sensitively, so "success" finds no entry.
		if (filterOption.equalsIgnoreCase("All"))
			return getAllDeviceNotificationsDetails();
		return filteredNotificationsDetails(statusFilterMap.get(filterOption), NotificationLevel.DEVICE);
	}

	public Collection<NotificationDetailsReportRow> getFilteredPersonNotificationsDetails(String filterOption) {
		if (filterOption.equalsIgnoreCase("All"))
			return getAllPersonNotificationsDetails();
		return filteredNotificationsDetails(statusFilterMap.get(filterOption), NotificationLevel.PERSON);
	}

	public Collection<NotificationDetailsReportRow> getDeviceNotificationsDetailsByResponse(String response) {
		if (response == null)
			return null;
		return filterResponse(response, NotificationLevel.DEVICE);
	}

	public Collection<NotificationDetailsReportRow> getPersonNotificationsDetailsByResponse(String response) {
		if (response == null)
			return null;
		return filterResponse(response, NotificationLevel.PERSON);
	}

	/**
	 * Matches each row's response ignoring case and skips rows that have none; a response of "yes"
	 * keeps rows answered "Yes" or "YES".
	 */
	private Collection<NotificationDetailsReportRow> filterResponse(String response, NotificationLevel level) {
		List<NotificationDetailsReportRow> filteredNotificationsDetails = new ArrayList<NotificationDetailsReportRow>();
		List<NotificationDetailsReportRow> notificationsDetailList = level == NotificationLevel.DEVICE ? eventSummaryPage.getNotificationDetailsList() : eventSummaryPage.getPersonNotificationDetailsList();
		for (NotificationDetailsReportRow row : notificationsDetailList) {
			if (row.getResponse() != null && row.getResponse().equalsIgnoreCase(response))
				filteredNotificationsDetails.add(row);
		}
		return filteredNotificationsDetails;
	}

	/**
	 * Keeps the child rows whose parent id equals the given person notification id, in input
	 * order.
	 */
	private Collection<NotificationDetailsReportRow> filterNDByPerson(Collection<NotificationDetailsReportRow> rows, String personNotificationId) {
		Collection<NotificationDetailsReportRow> filteredCollection = new ArrayList<NotificationDetailsReportRow>();
		for (NotificationDetailsReportRow row : rows) {
			if (row.getParentId().equals(personNotificationId))
				filteredCollection.add(row);
		}
		return filteredCollection;
	}

	public Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> getFilteredNotificationsDetailsMap(String filterOption) {
		// Keyed by NDRWComparator, so iteration follows completed time and then display name
		// rather than the order of the person list. A person row equal to an earlier one under
		// that comparator replaces its entry.
		Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> filteredMap = new TreeMap<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>>(new NDRWComparator());
		for (NotificationDetailsReportRow personRow : getFilteredPersonNotificationsDetails(filterOption)) {
			// The device list is filtered again for each person row and then narrowed to that
			// person's children. A device row therefore appears only under a matching person row
			// and only when it passes the same filter.
			Collection<NotificationDetailsReportRow> dnDetails = filterNDByPerson(getFilteredDeviceNotificationsDetails(filterOption), personRow.getId());
			filteredMap.put(personRow, dnDetails);
		}
		return filteredMap;
	}

	public Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> getNotificationsDetailsMapByResponse(String response) {
		Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> filteredMap = new TreeMap<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>>(new NDRWComparator());
		// Performs the same join as the status map, but chooses both person and device rows by a
		// case-insensitive response match instead of status.
		for (NotificationDetailsReportRow personRow : getPersonNotificationsDetailsByResponse(response)) {
			Collection<NotificationDetailsReportRow> dnDetails = filterNDByPerson(getDeviceNotificationsDetailsByResponse(response), personRow.getId());
			filteredMap.put(personRow, dnDetails);
		}
		return filteredMap;
	}

	public String getFailed() {
		return new StringBuilder().append(eventSummaryPage.getFailedCount()).toString();
	}

	public String getStatus() {
		EnhancedMessageCompletionStatus status = enhancedMessage.getCompletionStatus();
		if (status == null)
			return eventSummaryPage.getStatus(); // fall back on the event summary status if the completion status is null
		return status.name();
	}

	public Map<String, Integer> getResponseTallyMap() {
		return responseTallyMap;
	}

	/*
	 * Maps each filter option to the notification statuses it matches.
	 */
	private void buildStatusFilterMap() {
		// SuccessOneWay maps to DELIVERED and SuccessTwoWay to RESPONDED; Success is built from
		// the contents of both lists, so it matches either status.
		List<String> successOneWayStatus = new ArrayList<String>();
		successOneWayStatus.add("DELIVERED");
		statusFilterMap.put("SuccessOneWay", successOneWayStatus);
		List<String> successTwoWayStatus = new ArrayList<String>();
		successTwoWayStatus.add("RESPONDED");
		statusFilterMap.put("SuccessTwoWay", successTwoWayStatus);
		List<String> successStatus = new ArrayList<String>();
		successStatus.addAll(successOneWayStatus);
		successStatus.addAll(successTwoWayStatus);
		statusFilterMap.put("Success", successStatus);
		List<String> failureStatus = new ArrayList<String>();
		failureStatus.add("FAILED");
		statusFilterMap.put("Failure", failureStatus);
		List<String> activeStatus = new ArrayList<String>();
		activeStatus.add("NOTIFYING");
		statusFilterMap.put("Active", activeStatus);
		// NotNotified groups three status strings. A status absent from every list is reached only
		// through the All option.
		List<String> notNotifiedStatus = new ArrayList<String>();
		notNotifiedStatus.add("CANCELLED");
		notNotifiedStatus.add("NOT_DELIVERED");
		notNotifiedStatus.add("Not Notified");
		statusFilterMap.put("NotNotified", notNotifiedStatus);
	}

	public Collection<String> getPossibleResponses() {
		// Exposes only the keys of the message's responses map, via a raw cast to Collection.
		return (Collection) enhancedMessage.getResponses().keySet();
	}
}
