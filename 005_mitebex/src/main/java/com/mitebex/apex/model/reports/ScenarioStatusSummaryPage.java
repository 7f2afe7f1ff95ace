package com.mitebex.apex.model.reports;

import com.mitebex.apex.model.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A summary page for report attributed to a scenario.
 */
public interface ScenarioStatusSummaryPage {

    /**
     * Interface fields are implicitly public static final, so these lower-case names are
     * constants.
     */
    String successOption = "Success";
    String successOneWayOption = "SuccessOneWay";
    String successTwoWayOption = "SuccessTwoWay";
    String activeOption = "Active";
    String failureOption = "Failure";
    String allOption = "All";
    String notNotifiedOption = "NotNotified";

    /**
     * This is the status text with a space. It differs from notNotifiedOption ("NotNotified"), so
     * the two are not interchangeable.
     */
    public static final String NOT_NOTIFIED_STATUS = "Not Notified";

    public boolean isTest();

    public String getScenarioName();

    public Collection<Predicate> getAttributes();

    /**
     * @return a long denoting the id used for the enhanced message option
     */
    long getEnhancedMessageId();

    public String getEventId();    //String - scenario or person's instances ID
    public String getMessage();
    public String getIncidentId();

    public String getTimeStamp();

    /**
     * @return the status for the scenario instance
     */
    public String getStatus();

    public int getRecipientCount();
    public int getSuccessOneWayCount();
    public int getSuccessTwoWayCount();
    public int getNotYetNotifiedCount();
    public int getNotifiedCount();

    /**
     * @return the not notified count (excluding not yet notified)
     */
    public int getNotNotifiedCount();

    public String getLauncher();
    public String getHalter();
    public String getLastActionUser();

    /**
     * Duration comes in two string forms: a raw one and one for display.
     */
    public String getDuration();
    public String getDurationDisplay();

    public String getMiscRequiredFillCount();
    public String getFailed();

	/**
	 * This is the only mutator on the interface. The fill counts are read back as strings even
	 * though the current count is set as an int.
	 */
	public void setMiscCurrentFillCount(int count);
    public String getMiscCurrentFillCount();
	public Map<String, List<String>> getFillCountMap();

    public Map<String, Integer> getResponseTallyMap(); // map of all device responses, and their counts

    public Collection<String> getPossibleResponses(); // collection of Strings - possible device responses

    public Collection<NotificationDetailsReportRow> getAllDeviceNotificationsDetails(); // all device notifications

    public Collection<NotificationDetailsReportRow> getFilteredDeviceNotificationsDetails(String filter); // all device notifications filtered by status

    public Collection<NotificationDetailsReportRow> getDeviceNotificationsDetailsByResponse(String response); // notifications based on response

    public Collection<NotificationDetailsReportRow> getAllPersonNotificationsDetails(); //all person notifications

    public Collection<NotificationDetailsReportRow> getFilteredPersonNotificationsDetails(String filter); // all person notifications filtered by status

    public Collection<NotificationDetailsReportRow> getPersonNotificationsDetailsByResponse(String response); // person notifications based on response

    /**
     * Keyed by row object, so the row implementation's equals and hashCode decide which rows share
     * an entry.
     */
    public Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> getFilteredNotificationsDetailsMap(String filter); //all notifications (device + person) filtered by status

    public Map<NotificationDetailsReportRow, Collection<NotificationDetailsReportRow>> getNotificationsDetailsMapByResponse(String response); //all notifications based on response
}
