/*
 * Builds a scenario status summary report page by combining an enhanced message, its event summary
 * page and a notification report. Header values such as name, launcher and duration come from the
 * message, while counts come from the report's id sets. Detail views walk the report's
 * notification tree and turn person rows and their device rows into detail rows. A status filter
 * table, built once in the constructor, maps each filter key to the row statuses it accepts.
 * Person rows are then paired with their device rows through the parent id that the device builder
 * stamps on each row.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.EnhancedMessageCompletionStatus;
import com.mitebex.apex.web.reports.NotificationReport;
import com.mitebex.apex.web.reports.NotificationReportRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Read-only view apart from the misc current fill count, which callers set after construction and
 * which reads as "0" until they do.
 */
public class ScenarioStatusSummaryPageImpl implements ScenarioStatusSummaryPage {
	
	private final EventSummaryPage eventSummaryPage;
	private final EnhancedMessage enhancedMessage;
	/**
	 * Returned as given by getFillCountMap; this class neither reads nor changes it.
	 */
	private final Map<String, List<String>> fillCountMap;
	private final Map<String, List<String>> responseTallyMapUnused = null;
	private final Map<String, List<Recipient>> responseTallyMap;
	/**
	 * Maps a filter key to the status names a detail row may have to pass that filter; filled by
	 * buildStatusFilterMap.
	 */
	private final Map<String, List<String>> statusFilterMap;
	private final NotificationReport notificationReport;
	/**
	 * Held as an int so it defaults to 0; only setMiscCurrentFillCount changes it.
	 */
	private int miscCurrentFillCount;
	
	/**
	 * Fifteen entries read by index: index 0 is the "return everything" filter key, index 14 the
	 * recipient type that marks person rows in the notification tree, and the rest are filter keys
	 * and status names for buildStatusFilterMap.
	 */
	private static final String[] strings;
	
	// Decodes the XOR-encoded string table, one entry per state.
	static {
		String[] decoded = new String[15];
		String encoded = "";
		// Starts at -1 so the default branch fills index 0 first; states 0 to 13 then fill indices
		// 1 to 14, and state 13 leaves the loop once index 14 is set.
		int state = -1;
		int index = 0;
		decoding:
		while(true) {
			char[] chars = encoded.toCharArray();
			int pos = 0;
			do {
				int key;
				// The key cycles with period five over character positions: position 7 uses the
				// key for 7 % 5 = 2.
				switch(pos % 5) {
				case 0: key = 109; break;
				case 1: key = 61; break;
				case 2: key = 32; break;
				case 3: key = 94; break;
				default: key = 15; break;
				}
				chars[pos] = (char)(chars[pos] ^ key);
				pos++;
			} while(pos < chars.length);
			// Interning lets equal decoded values share one String instance.
			String value = (new String(chars)).intern();
			switch(state) {
			case 0:
				decoded[index] = value;
				index = 2;
				encoded = "";
				state = 1;
				continue decoding;

			case 1:
				decoded[index] = value;
				index = 3;
				encoded = "";
				state = 2;
				continue decoding;

			case 2:
				decoded[index] = value;
				index = 4;
				encoded = "";
				state = 3;
				continue decoding;

			case 3:
				decoded[index] = value;
				index = 5;
				encoded = "";
				state = 4;
				continue decoding;

			case 4:
				decoded[index] = value;
				index = 6;
				encoded = "";
				state = 5;
				continue decoding;

			case 5:
				decoded[index] = value;
				index = 7;
				encoded = "";
				state = 6;
				continue decoding;

			case 6:
				decoded[index] = value;
				index = 8;
				encoded = "";
				state = 7;
				continue decoding;

			case 7:
				decoded[index] = value;
				index = 9;
				encoded = "";
				state = 8;
				continue decoding;

			case 8:
				decoded[index] = value;
				index = 10;
				encoded = "";
				state = 9;
				continue decoding;

			case 9:
				decoded[index] = value;
				index = 11;
				encoded = "";
				state = 10;
				continue decoding;

			case 10:
				decoded[index] = value;
				index = 12;
				encoded = "";
				state = 11;
				continue decoding;

			case 11:
				decoded[index] = value;
				index = 13;
				encoded = "";
				state = 12;
				continue decoding;

			case 12:
				decoded[index] = value;
				index = 14;
				encoded = "";
				state = 13;
				continue decoding;

			case 13:
				decoded[index] = value;
				break decoding;

			default:
				decoded[index] = value;
				index = 1;
				encoded = "";
				state = 0;
				continue decoding;
			}
		}
		strings = decoded;
	}

	/**
	 * The four inputs are checked before the filter table is built, so a null one throws before
	 * any other work is done.
	 */
	public ScenarioStatusSummaryPageImpl(EventSummaryPage eventSummaryPage, EnhancedMessage enhancedMessage, Map<String, List<String>> fillCountMap, Map<String, List<Recipient>> responseTallyMap, NotificationReport notificationReport) {
		this.eventSummaryPage = eventSummaryPage;
		this.enhancedMessage = enhancedMessage;
		this.fillCountMap = fillCountMap;
		this.responseTallyMap = responseTallyMap;
		checkValid();
		// Must be assigned before buildStatusFilterMap runs, since that method writes into this
		// map.
		statusFilterMap = new HashMap<String, List<String>>();
		buildStatusFilterMap();
		this.notificationReport = notificationReport;
	}

	/**
	 * Throws TelviRoInvalidArgumentException if the event summary page, message, fill count map or
	 * response tally map is null; the notification report is not part of this check.
	 */
	private void checkValid() {
		if(eventSummaryPage == null || enhancedMessage == null || fillCountMap == null || responseTallyMap == null) {
			throw new TelviRoInvalidArgumentException();
		}
	}

	@Override
	public boolean isTest() {
		return enhancedMessage.getIsTestMode();
	}

	@Override
	public String getScenarioName() {
		return enhancedMessage.getName();
	}

	@Override
	public Collection<Predicate> getAttributes() {
		return enhancedMessage.getPredicates();
	}

	@Override
	public long getEnhancedMessageId() {
		return enhancedMessage.getId();
	}

	@Override
	public String getMessage() {
		return enhancedMessage.getMessage();
	}

	@Override
	public String getIncidentId() {
		return eventSummaryPage.getIncidentId();
	}

	@Override
	public String getTimeStamp() {
		return eventSummaryPage.getTimeStamp();
	}

	@Override
	public int getRecipientCount() {
		// Each count method returns the size of the id set the report keeps for that category.
		return notificationReport.getAllIds().size();
	}

	@Override
	public int getSuccessOneWayCount() {
		return notificationReport.getSuccessOneWayIds().size();
	}

	@Override
	public int getSuccessTwoWayCount() {
		return notificationReport.getSuccessTwoWayIds().size();
	}

	@Override
	public int getNotYetNotifiedCount() {
		return notificationReport.getPendingIds().size();
	}

	@Override
	public int getNotNotifiedCount() {
		return notificationReport.getNotNotifiedIds().size();
	}

	/**
	 * Unlike the other counts, this one comes back as a decimal string, for example "3" for three
	 * failure ids.
	 */
	@Override
	public String getFailed() {
		return Integer.toString(notificationReport.getFailureIds().size());
	}

	/**
	 * Adds the one-way and two-way success counts, for example 4 + 2 gives 6, so this total and
	 * the notified filter cover the same two statuses.
	 */
	@Override
	public int getNotifiedCount() {
		return getSuccessOneWayCount() + getSuccessTwoWayCount();
	}

	@Override
	public String getLauncher() {
		// A missing launcher or halter gives an empty string rather than null.
		Person launcher = enhancedMessage.getLauncher();
		return launcher == null ? "" : launcher.getDisplayName();
	}

	@Override
	public String getHalter() {
		Person halter = enhancedMessage.getHalter();
		// Uses the halter's target name, while the launcher above uses the display name.
		return halter == null ? "" : halter.getTargetName();
	}

	@Override
	public String getLastActionUser() {
		String lastActionUser = enhancedMessage.getLastActionUser();
		return lastActionUser == null ? "" : lastActionUser;
	}

	/**
	 * Converts the stored duration into the display unit by integer division, so 150 with a
	 * multiplier of 60 gives "2" and the remainder is dropped; a multiplier of zero would throw
	 * ArithmeticException.
	 */
	@Override
	public String getDuration() {
		int duration = enhancedMessage.getDuration();
		int secondsMultiplier = enhancedMessage.getDurationDisplay().getSecondsMultiplier();
		return "" + duration/secondsMultiplier;
	}

	@Override
	public String getDurationDisplay() {
		return enhancedMessage.getDurationDisplay().getFormattedName();
	}

	@Override
	public String getEventId() {
		return eventSummaryPage.getEventId();
	}

	@Override
	public String getMiscRequiredFillCount() {
		return "" + enhancedMessage.getAdditionalFillCount();
	}

	@Override
	public void setMiscCurrentFillCount(int miscCurrentFillCount) {
		this.miscCurrentFillCount = miscCurrentFillCount;	
	}
	
	@Override
	public String getMiscCurrentFillCount() {
		return "" + miscCurrentFillCount;
	}
	
	@Override
	public Map<String, List<String>> getFillCountMap() {
		return fillCountMap;
	}

	/**
	 * Flattens the device rows under every person key in the notification tree. Each device row
	 * gets the person's description as its person name and the person's notification id as its
	 * parent id, which filterNDByPerson later matches against a person row's id.
	 */
	private Collection<NotificationDetailsReportRow> getAllDeviceNotificationsDetails() {
		Collection<NotificationDetailsReportRow> notifications = new ArrayList<NotificationDetailsReportRow>();
		
		for(Map.Entry<NotificationReportRow, List<NotificationReportRow>> entry : notificationReport.getNotificationTree().entrySet()) {
			NotificationReportRow personNotification = entry.getKey();
			
			
			// Exact, case-sensitive match on the recipient type; keys of any other type and their
			// child rows are skipped.
			if(personNotification.getRecipientType().equals(strings[14])) {
				List<NotificationReportRow> relatedDeviceNotifications = entry.getValue();
				Iterator<NotificationReportRow> iterator = relatedDeviceNotifications.iterator();
				while(iterator.hasNext()) {
					NotificationDetailsReportRow row = convert(iterator.next());
					row.setPersonName(personNotification.getRecipientDescription());
					row.setParentId(personNotification.getNotificationId().toString());
					notifications.add(row);
				}
			}
		}
		return notifications;
	}

	/**
	 * Returns one detail row per person key in the notification tree, with no status or response
	 * filter, named after the person's description.
	 */
	@Override
	public Collection<NotificationDetailsReportRow> getAllPersonNotificationsDetails() {
		Collection<NotificationDetailsReportRow> notifications = new ArrayList<NotificationDetailsReportRow>();
		
		Set<NotificationReportRow> notificationRows = notificationReport.getNotificationTree().keySet();
		for(Iterator<NotificationReportRow> iter = notificationRows.iterator();iter.hasNext();) { 
			NotificationReportRow row = iter.next();
			
			if(row.getRecipientType().equals(strings[14])) {
				NotificationDetailsReportRow rowDetails = convert(row);
				rowDetails.setPersonName(row.getRecipientDescription());
				notifications.add(rowDetails);
			}
		}
		return notifications;
	}

	/**
	 * Copies id, response, completion time, status enum name and recipient description into a new
	 * detail row. For person rows only, the report's parent group or dynamic team notification
	 * decides the extra name: a parent of type GROUP fills the group name, any other parent fills
	 * the dynamic team name, and no parent leaves both unset.
	 */
	private NotificationDetailsReportRow convert(NotificationReportRow row) {
		NotificationDetailsReportRowImpl rowDetails = new NotificationDetailsReportRowImpl();
		rowDetails.setId(row.getNotificationId().toString());
		rowDetails.setResponse(row.getResponse());
		rowDetails.setCompletedTime(row.getLastTransitionDateAsString());
		rowDetails.setStatus(row.getStatus().name());
		rowDetails.setRecipient(row.getRecipientDescription());
		
		if(RecipientCategory.PERSON.toString().equalsIgnoreCase(row.getRecipientType())) {
			NotificationReportRow parentRow = notificationReport.findParentGroupDTNotification(row);
			if(parentRow != null) {
				if(RecipientCategory.GROUP.toString().equalsIgnoreCase(parentRow.getRecipientType())) {
					rowDetails.setGroupName(parentRow.getRecipientDescription());
				} else {
					rowDetails.setDynamicTeamName(parentRow.getRecipientDescription());
				}
			}
		}
		return rowDetails;
	}

	/**
	 * A null value list, which is what a filter key missing from statusFilterMap yields, gives an
	 * empty list that cannot be modified. Otherwise a row is kept only if its status name is one
	 * of the listed values, compared exactly.
	 */
	private Collection<NotificationDetailsReportRow> filteredNotificationsDetails(List<String> filterValues, NotificationLevel level) {
		if(filterValues == null) {
			return Collections.emptyList();
		}
		Collection<NotificationDetailsReportRow> returnList = new ArrayList<NotificationDetailsReportRow>();
		// NotificationLevel picks which builder supplies the rows; the full list is rebuilt on
		// every call.
		Collection<NotificationDetailsReportRow> rowList = level == NotificationLevel.DEVICE ? getAllDeviceNotificationsDetails() : getAllPersonNotificationsDetails();
		Iterator<NotificationDetailsReportRow> iter = rowList.iterator();
		while(iter.hasNext()) {
			NotificationDetailsReportRow row = iter.next();
			if(filterValues.contains(row.getStatus())) {
				returnList.add(row);
			}
		}
		return returnList;
	}

	private Collection<NotificationDetailsReportRow> getFilteredDeviceNotificationsDetails(String responseFilter) {
		// A case-insensitive match with the first table entry bypasses the status table and
		// returns every row; a null filter throws NullPointerException here.
		if(responseFilter.equalsIgnoreCase(strings[0])) {
			return getAllDeviceNotificationsDetails();
		}
		return filteredNotificationsDetails(statusFilterMap.get(responseFilter), NotificationLevel.DEVICE);
	}

	@Override
	public Collection<NotificationDetailsReportRow> getFilteredPersonNotificationsDetails(String responseFilter) {
		if(responseFilter.equalsIgnoreCase(strings[0])) {
			return getAllPersonNotificationsDetails();
		}

		return filteredNotificationsDetails(statusFilterMap.get(responseFilter), NotificationLevel.PERSON);
	}

	/**
	 * A null response gives null rather than an empty collection.
	 */
	@Override
	public Collection<NotificationDetailsReportRow> getDeviceNotificationsDetailsByResponse(String response) {
		if(response == null) {
			return null;
		}
		return filterResponse(response, NotificationLevel.DEVICE);
	}

	@Override
	public Collection<NotificationDetailsReportRow> getPersonNotificationsDetailsByResponse(String response) {
		if(response == null) {
			return null;
		}
		return filterResponse(response, NotificationLevel.PERSON);
	}

	/**
	 * Matches responses without regard to case, so "YES" keeps a row whose response is "yes"; rows
	 * with no response are always left out.
	 */
	private Collection<NotificationDetailsReportRow> filterResponse(String response, NotificationLevel level) {
		Collection<NotificationDetailsReportRow> returnList = new ArrayList<NotificationDetailsReportRow>();
		Collection<NotificationDetailsReportRow> rowList = level == NotificationLevel.DEVICE ? getAllDeviceNotificationsDetails() : getAllPersonNotificationsDetails();
		Iterator<NotificationDetailsReportRow> iter = rowList.iterator();
		while(iter.hasNext()) {
			NotificationDetailsReportRow row = iter.next();
			if(row.getResponse() != null && row.getResponse().equalsIgnoreCase(response)) {
				returnList.add(row);
			}
		}
		return returnList;
	}

	/**
	 * Keeps the device rows whose parent id equals the given person id; device rows built by
	 * getAllDeviceNotificationsDetails carry their person's notification id there.
	 */
	private Collection<NotificationDetailsReportRow> filterNDByPerson(Collection<NotificationDetailsReportRow> deviceNotificationRows, String personId) {
		Collection<NotificationDetailsReportRow> returnList = new ArrayList<NotificationDetailsReportRow>();
		Iterator<NotificationDetailsReportRow> iter = deviceNotificationRows.iterator();
		while(iter.hasNext()) {
			NotificationDetailsReportRow row = iter.next();
			if(row.getParentId().equals(personId)) {
				returnList.add(row);
			}
		}
		return returnList;
	}

	/**
	 * Maps each filtered person row to its device rows that pass the same filter. The TreeMap
	 * orders persons by NDRWComparator, so iteration runs by completion time, then sort name, then
	 * id. The device list is rebuilt and filtered once per person.
	 */
	@Override
	public Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> getFilteredNotificationsDetailsMap(String responseFilter) {
		Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> returnMap = new TreeMap<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>>(new NDRWComparator());
		Collection<NotificationDetailsReportRow> participantRows = getFilteredPersonNotificationsDetails(responseFilter);
		Iterator<NotificationDetailsReportRow> iter = participantRows.iterator();
		while(iter.hasNext()) {
			NotificationDetailsReportRow personRow = iter.next();
			returnMap.put(personRow, filterNDByPerson(getFilteredDeviceNotificationsDetails(responseFilter), personRow.getId()));
		}
		return returnMap;
	}

	@Override
	public Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> getNotificationsDetailsMapByResponse(String response) {
		Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> returnMap = new TreeMap<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>>(new NDRWComparator());
		Collection<NotificationDetailsReportRow> participantRows = getPersonNotificationsDetailsByResponse(response);
		Iterator<NotificationDetailsReportRow> iter = participantRows.iterator();
		while(iter.hasNext()) {
			NotificationDetailsReportRow personRow = iter.next();
			returnMap.put(personRow, filterNDByPerson(getDeviceNotificationsDetailsByResponse(response), personRow.getId()));
		}
		return returnMap;
	}

	@Override
	public EventSummaryPage getEventSummaryPage() {
		return eventSummaryPage;
	}

	@Override
	public NotificationReport getNotificationReport() {
		return notificationReport;
	}

	/**
	 * Prefers the message's completion status name and falls back to the event summary page's
	 * status only when the message has none.
	 */
	@Override
	public String getStatus() {
		EnhancedMessageCompletionStatus completionStatus = enhancedMessage.getCompletionStatus();
		if(completionStatus == null) {
			return eventSummaryPage.getStatus();
		}
		return completionStatus.name();
	}

	@Override
	public Map<String, List<Recipient>> getResponseTallyMap() {
		return responseTallyMap;
	}

	/**
	 * Builds six filter keys. The notified key accepts the union of the one-way and two-way
	 * success statuses, so it matches exactly what getNotifiedCount sums. The failures key accepts
	 * three statuses, and each other key accepts one.
	 */
	private void buildStatusFilterMap() {
		List<String> successOneWayList = new ArrayList<String>();
		successOneWayList.add(strings[10]);
		statusFilterMap.put(strings[2], successOneWayList);
		
		List<String> successTwoWayList = new ArrayList<String>();
		successTwoWayList.add(strings[11]);
		statusFilterMap.put(strings[13], successTwoWayList);
		
		List<String> notifiedList = new ArrayList<String>();
		notifiedList.addAll(successOneWayList);
		notifiedList.addAll(successTwoWayList);
		statusFilterMap.put(strings[12], notifiedList);

		List<String> notNotifiedList = new ArrayList<String>();
		notNotifiedList.add(strings[6]);
		statusFilterMap.put(strings[7], notNotifiedList);
		
		List<String> pendingList= new ArrayList<String>();
		pendingList.add(strings[1]);
		statusFilterMap.put(strings[5], pendingList);
		
		List<String> failuresList= new ArrayList<String>();
		failuresList.add(strings[8]);
		failuresList.add(strings[9]);
		failuresList.add(strings[4]);
		statusFilterMap.put(strings[3], failuresList);
	}

	@Override
	public Collection<String> getPossibleResponses() {
		// Returns the message's response map key set itself, not a copy.
		return enhancedMessage.getResponses().keySet();
	}

	/**
	 * Orders rows by sort name ignoring case, so "alice" and "Alice" compare equal.
	 */
	public static class NameComparator implements Comparator<NotificationDetailsReportRow> {

		@Override
		public int compare(NotificationDetailsReportRow row1, NotificationDetailsReportRow row2) {
			return row1.getScenarioStatusSummarySortName().compareToIgnoreCase(row2.getScenarioStatusSummarySortName());
		}
		
	}
	
	/**
	 * Used as the TreeMap key order: completion time first, then sort name ignoring case, then id.
	 * Ids are compared as strings, so id "10" sorts before "9". Two rows equal on all three would
	 * collapse into one map key.
	 */
	private class NDRWComparator implements Comparator<NotificationDetailsReportRow> {

		@Override
		public int compare(NotificationDetailsReportRow o1, NotificationDetailsReportRow o2) {
			int result = o1.getCompletedTime().compareTo(o2.getCompletedTime());
			if(result == 0) {
				result = o1.getScenarioStatusSummarySortName().compareToIgnoreCase(o2.getScenarioStatusSummarySortName());
			}
			if(result == 0) {
				result = o1.getId().compareTo(o2.getId());
			}
			return result;
		}
	}
	
	/**
	 * Selects whether the detail builders return person rows or their device rows.
	 */
	private enum NotificationLevel {PERSON, DEVICE;}
}
