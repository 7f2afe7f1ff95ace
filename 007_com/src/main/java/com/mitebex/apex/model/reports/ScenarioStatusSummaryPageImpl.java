/*
 * Combines a scenario's message record with its event summary into one report page, answering
 * status, count and duration queries by passing them to those two objects. Its filter methods pick
 * the event summary's device rows or person rows and keep those whose status falls in a named
 * group or whose response matches a key. The two map methods pair each kept person row with the
 * device rows whose parent id matches it, in a map ordered by completion time and then display
 * name. The constructor checks its four inputs and builds the status groups once, so every later
 * filter call reads a fixed lookup.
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
     * Selects which row list a filter reads: the event summary's device rows or its person rows.
     */
    private static enum NotificationLevel {
        DEVICE,
        PERSON
    };

    // Encoded string table; each entry is decoded by XOR with a repeating five-value key
    private static final String[] STRINGS = decodeStrings( new String[] {
        "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    } );

    /**
     * Source of incident data, counts and both row lists; non-null once the constructor returns.
     */
    private EventSummaryPage eventSummaryPage;
    /**
     * Source of scenario data such as name, test mode, launcher, duration and responses; non-null
     * once the constructor returns.
     */
    private EnhancedMessage enhancedMessage;

    private Map<String, List<String>> fillCountMap;
    private Map<String, Integer> responseTallyMap;

    /**
     * Maps each status filter key to the row statuses it accepts; filled once by
     * buildStatusFilterMap and only read afterwards.
     */
    private Map<String, List<String>> statusFilterMap;
    /**
     * Stays 0 until setMiscCurrentFillCount is called, and only that setter changes it.
     */
    private int miscCurrentFillCount;

    private static String[] decodeStrings( String[] encoded ) {
        int[] key = { 57, 90, 84, 14, 73 };
        String[] decoded = new String[encoded.length];
        for ( int i = 0; i < encoded.length; i++ ) {
            char[] chars = encoded[i].toCharArray();
            for ( int j = 0; j < chars.length; j++ ) {
                chars[j] = (char) ( chars[j] ^ key[j % key.length] );
            }
            decoded[i] = new String( chars ).intern();
        }
        return decoded;
    }

    public ScenarioStatusSummaryPageImpl( EventSummaryPage eventSummaryPage,
                                          EnhancedMessage enhancedMessage,
                                          Map<String, List<String>> fillCountMap,
                                          Map<String, Integer> responseTallyMap) {
        this.eventSummaryPage = eventSummaryPage;
        this.enhancedMessage = enhancedMessage;
        this.fillCountMap = fillCountMap;
        this.responseTallyMap = responseTallyMap;

        // Validation runs before any derived state is built, so a null argument throws
        // TelviRoInvalidArgumentException and no object is returned.
        checkValid();

        // The map must exist before buildStatusFilterMap runs, because that method only puts into
        // it.
        this.statusFilterMap = new HashMap<String, List<String>>();
        buildStatusFilterMap();

    }

    /**
     * Passes only when all four constructor inputs are non-null.
     */
    private void checkValid() {

        boolean isValid =  this.eventSummaryPage != null
                        && this.enhancedMessage != null
                        && this.fillCountMap != null
                        && this.responseTallyMap != null;

        if (!isValid) {
            throw new TelviRoInvalidArgumentException();
        }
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
        return this.enhancedMessage.getId();
    }

    public String getMessage() {
        return this.enhancedMessage.getMessage();
    }

    public String getIncidentId() {
        return this.eventSummaryPage.getIncidentId();
    }

    public String getTimeStamp() {
        return this.eventSummaryPage.getTimeStamp();
    }

    public int getRecipientCount() {
        return this.eventSummaryPage.getRecipientCount();
    }

    public int getSuccessOneWayCount() {
        return this.eventSummaryPage.getSuccessOneWayCount();
    }

    public int getSuccessTwoWayCount() {
        return this.eventSummaryPage.getSuccessTwoWayCount();
    }

    public int getNotYetNotifiedCount() {
        return this.eventSummaryPage.getNotYetNotifiedCount();
    }

    public int getNotifiedCount() {
        // Sums the two success counts, e.g. 3 one-way plus 4 two-way gives 7.
        return this.eventSummaryPage.getSuccessOneWayCount() + this.eventSummaryPage.getSuccessTwoWayCount();
    }

    public int getNotNotifiedCount() {
        return this.eventSummaryPage.getNotNotifiedCount();
    }

    public String getLauncher() {
        Person launcher = this.enhancedMessage.getLauncher();
        // Shows the launcher's display name, or an empty string when no launcher is set.
        return launcher == null ? "" : launcher.getDisplayName();
    }

    public String getHalter() {
        Person halter = this.enhancedMessage.getHalter();
        // Uses the halter's target name rather than the display name used for the launcher; with
        // no halter the result is an empty string.
        return halter == null ? "" : halter.getTargetName();
    }

    public String getLastActionUser() {
        String user = this.enhancedMessage.getLastActionUser();
        return user == null ? "" : user;
    }

    public String getDuration() {
        int duration = this.enhancedMessage.getDuration();
        int secondsMultiplier = this.enhancedMessage.getDurationDisplay().getSecondsMultiplier();
        // Integer division drops any remainder: a duration of 150 with a multiplier of 60 gives
        // "2".
        return Integer.toString(duration/secondsMultiplier);
    }

    public String getDurationDisplay() {
        return this.enhancedMessage.getDurationDisplay().getFormattedName();
    }

    public String getEventId() {
        return this.eventSummaryPage.getEventId();
    }

    public String getMiscRequiredFillCount() {
        return Integer.toString(this.enhancedMessage.getAdditionalFillCount());
    }

    public void setMiscCurrentFillCount(int miscCurrentFillCount) {
        this.miscCurrentFillCount = miscCurrentFillCount;
    }

    public String getMiscCurrentFillCount() {
        return Integer.toString(this.miscCurrentFillCount);
    }

    /**
     * Returns the constructor's map itself, so changes made through it show up in this page.
     */
    public Map<String, List<String>> getFillCountMap() {
        return this.fillCountMap;
    }

    public Collection<NotificationDetailsReportRow> getAllDeviceNotificationsDetails() {
        return this.eventSummaryPage.getNotificationDetailsList();
    }

    public Collection<NotificationDetailsReportRow> getAllPersonNotificationsDetails() {
        return this.eventSummaryPage.getPersonNotificationDetailsList();
    }

    /**
     * Keeps rows whose status equals one of the given values, in the source list's order, in a new
     * list. A null status list, which is what an unknown filter key yields, returns null instead
     * of an empty collection.
     */
    private Collection<NotificationDetailsReportRow> filteredNotificationsDetails( List<String> status,
                                                                                   NotificationLevel notificationLevel ) {

        if( status == null ) {
            return null;
        }

        List<NotificationDetailsReportRow> filteredDetails = new ArrayList<NotificationDetailsReportRow>();

        Collection<NotificationDetailsReportRow> notificationDetails = null;
        if ( notificationLevel == NotificationLevel.DEVICE ) {
            notificationDetails = this.eventSummaryPage.getNotificationDetailsList();
        }
        else {
            notificationDetails = this.eventSummaryPage.getPersonNotificationDetailsList();
        }

        for( NotificationDetailsReportRow row : notificationDetails ) {
            // contains uses equals, so status matching is case-sensitive, unlike the response
            // filter.
            if ( status.contains( row.getStatus() ) ) {
                filteredDetails.add( row );
            }
        }

        return filteredDetails;
    }

    /**
     * A key equal to the first string table entry, ignoring case, returns the full device list
     * unfiltered; any other key is looked up exactly, case included, in the status groups. The key
     * must not be null.
     */
    public Collection<NotificationDetailsReportRow> getFilteredDeviceNotificationsDetails( String statusKey ) {

        if( statusKey.equalsIgnoreCase( STRINGS[0] ) ) {
            return getAllDeviceNotificationsDetails();
        }
        else {
            List<String> status = this.statusFilterMap.get( statusKey );
            return filteredNotificationsDetails( status, NotificationLevel.DEVICE );
        }
    }

    /**
     * Same key handling as the device version, applied to person rows.
     */
    public Collection<NotificationDetailsReportRow> getFilteredPersonNotificationsDetails( String statusKey ) {

        if( statusKey.equalsIgnoreCase( STRINGS[0] ) ) {
            return getAllPersonNotificationsDetails();
        }
        else {
            List<String> status = this.statusFilterMap.get( statusKey );
            return filteredNotificationsDetails( status, NotificationLevel.PERSON );
        }
    }

    /**
     * A null key returns null; otherwise returns the device rows whose response matches the key
     * ignoring case.
     */
    public Collection<NotificationDetailsReportRow> getDeviceNotificationsDetailsByResponse( String statusKey ) {

        if( statusKey == null ) {
            return null;
        }

        return  filterResponse( statusKey, NotificationLevel.DEVICE );
    }

    public Collection<NotificationDetailsReportRow> getPersonNotificationsDetailsByResponse( String statusKey ) {

        if( statusKey == null ) {
            return null;
        }

        return  filterResponse( statusKey, NotificationLevel.PERSON );

    }


    /**
     * Rows without a response are skipped rather than compared, and the result is a new list in
     * source order, empty when nothing matches.
     */
    private Collection<NotificationDetailsReportRow> filterResponse( String statusKey,
                                                                     NotificationLevel notificationLevel ) {

        List<NotificationDetailsReportRow> filteredDetails = new ArrayList<NotificationDetailsReportRow>();

        Collection<NotificationDetailsReportRow> notificationDetails = null;

        if ( notificationLevel == NotificationLevel.DEVICE ) {
            notificationDetails = this.eventSummaryPage.getNotificationDetailsList();
        }
        else {
            notificationDetails = this.eventSummaryPage.getPersonNotificationDetailsList();
        }

        for( NotificationDetailsReportRow row : notificationDetails ) {

            if ( row.getResponse() != null ) {

                if ( row.getResponse().equalsIgnoreCase( statusKey )) {
                    filteredDetails.add( row );
                }
            }
        }

        return filteredDetails;
    }

    /**
     * Keeps rows whose parent id equals the given id exactly, case included; every row in the
     * collection must have a non-null parent id.
     */
    private Collection<NotificationDetailsReportRow> filterNDByPerson ( Collection<NotificationDetailsReportRow> collection,
                                                                        String parentId ) {
        Collection<NotificationDetailsReportRow> rows = new ArrayList<NotificationDetailsReportRow>();

        for( NotificationDetailsReportRow row : collection ) {

            if ( row.getParentId().equals( parentId )) {
                rows.add( row );
            }
        }

        return rows;
    }

    /**
     * Builds a person-to-devices map for a status key: each filtered person row maps to the
     * filtered device rows whose parent id is that person row's id. The device list is fetched and
     * filtered again for every person row.
     */
    public Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> getFilteredNotificationsDetailsMap ( String statusKey ) {

        // The comparator decides key identity, so two person rows with the same completion time
        // and display name share one entry, and the later put replaces the earlier devices.
        Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> notificationDetailsMap =
            new TreeMap<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>>( new NDRWComparator());

        Collection<NotificationDetailsReportRow> personDetails = getFilteredPersonNotificationsDetails(statusKey);

        for( NotificationDetailsReportRow row : personDetails ) {

            Collection<NotificationDetailsReportRow> devices = getFilteredDeviceNotificationsDetails( statusKey );
            Collection<NotificationDetailsReportRow> matchingDevices = filterNDByPerson( devices, row.getId() );

            notificationDetailsMap.put( row, matchingDevices );
        }

        return notificationDetailsMap;
    }

    /**
     * Same pairing as the status version, but rows are chosen by response, and device rows are
     * matched on the person row's name instead of its id.
     */
    public Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> getNotificationsDetailsMapByResponse ( String statusKey ) {

        Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> notificationDetailsMap =
                new TreeMap<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>>(new NDRWComparator() );

        Collection<NotificationDetailsReportRow> personDetails = getPersonNotificationsDetailsByResponse(statusKey);

        for( NotificationDetailsReportRow row : personDetails ) {

            Collection<NotificationDetailsReportRow> devices = getDeviceNotificationsDetailsByResponse(statusKey);
            Collection<NotificationDetailsReportRow> matchingDevices = filterNDByPerson( devices, row.getPersonName() );

            notificationDetailsMap.put(row, matchingDevices);
        }

        return notificationDetailsMap;
    }

    public String getFailed() {
        return Integer.toString(this.eventSummaryPage.getFailedCount());
    }

    public String getStatus() {
        EnhancedMessageCompletionStatus completionStatus = this.enhancedMessage.getCompletionStatus();
        // The message's completion status name wins; the event summary's status is used only when
        // none is set.
        return completionStatus == null ? eventSummaryPage.getStatus() : completionStatus.name();
    }

    public Map<String, Integer> getResponseTallyMap() {
        return this.responseTallyMap;
    }


    /**
     * Builds six filter keys. The combined key's list copies the entries of the first two lists,
     * so those two must be filled first; the grouped key accepts three statuses.
     */
    private void buildStatusFilterMap() {

        List<String> firstStatuses = new ArrayList<String>();
        firstStatuses.add( STRINGS[1] );
        this.statusFilterMap.put( STRINGS[13], firstStatuses );

        List<String> secondStatuses = new ArrayList<String>();
        secondStatuses.add( STRINGS[2] );
        this.statusFilterMap.put( STRINGS[5], secondStatuses );

        List<String> combinedStatuses = new ArrayList<String>();
        // addAll copies entries, so the combined list stays separate from the two lists it came
        // from.
        combinedStatuses.addAll( firstStatuses );
        combinedStatuses.addAll( secondStatuses );
        this.statusFilterMap.put( STRINGS[8], combinedStatuses );

        List<String> thirdStatuses = new ArrayList<String>();
        thirdStatuses.add( STRINGS[10] );
        this.statusFilterMap.put( STRINGS[9], thirdStatuses );

        List<String> fourthStatuses = new ArrayList<String>();
        fourthStatuses.add( STRINGS[3] );
        this.statusFilterMap.put( STRINGS[6], fourthStatuses );

        List<String> groupedStatuses = new ArrayList<String>();
        groupedStatuses.add( STRINGS[11] );
        groupedStatuses.add( STRINGS[7] );
        groupedStatuses.add( STRINGS[12] );
        this.statusFilterMap.put( STRINGS[4], groupedStatuses );
    }

    public Collection<String> getPossibleResponses() {
        return this.enhancedMessage.getResponses().keySet();
    }

    // Orders rows by completion time, then by display name
    private class NDRWComparator implements Comparator<NotificationDetailsReportRow> {

        public int compare( NotificationDetailsReportRow o1,
                            NotificationDetailsReportRow o2 ) {

            int result = 0;

            // Both rows need non-null completion times and display names; the display name only
            // breaks ties.
            result = o1.getCompletedTime().compareTo( o2.getCompletedTime() );


            if( result == 0 ) {
                result = o1.getDisplayName().compareTo( o2.getDisplayName() );
            }

            return result;
        }
    }
}
