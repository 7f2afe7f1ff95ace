/*
 * Declares the data behind an event summary page: identifiers, status and timestamp, per-outcome
 * recipient counts, a list of detail lines, and two lists of notification rows, one for live
 * notifications and one for person notifications.
 */
package com.mitebex.apex.model.reports;

import java.util.ArrayList;
import java.util.List;

public interface EventSummaryPage {
	
	/**
	 * In EventSummaryPageImpl, each reports whether the detail list has at least one, two or three
	 * entries respectively.
	 */
	boolean hasDetail1();
	boolean hasDetail2();
	boolean hasDetail3();

    ArrayList<String> getDetails();

    void setDetails(ArrayList<String> details);

	public boolean addDetail(String detail);

	public String getEventId();

	public void setEventId(String eventId);

	public int getFailedCount();

	public void setFailedCount(int failedCount);

	public String getIncidentId();

	public void setIncidentId(String incidentId);

	public int getNotYetNotifiedCount();

	public void setNotYetNotifiedCount(int notYetNotifiedCount);

	public int getRecipientCount();

	public void setRecipientCount(int recipientCount);

	public String getStatus();

	public void setStatus(String status);

	public int getSuccessOneWayCount();

	public void setSuccessOneWayCount(int successOneWayCount);

	public int getSuccessTwoWayCount();

	public void setSuccessTwoWayCount(int successTwoWayCount);

	public int getNotNotifiedCount();

	public void setNotNotifiedCount(int notNotifiedCount);

	public String getTimeStamp();

	public void setTimeStamp(String timeStamp);

	public List<NotificationDetailsReportRow> getNotificationDetailsList();

	public void setNotificationDetailsList(List<NotificationDetailsReportRow> notificationDetailsList);

    public List<NotificationDetailsReportRow> getPersonNotificationDetailsList();

    public void setPersonNotificationDetailsList(List<NotificationDetailsReportRow> personNotificationDetailsList);

	/**
	 * Appends one row and returns the list's add result; addPersonNotifRow does the same for the
	 * person list.
	 */
	public boolean addLiveNotifRow(NotificationDetailsReportRow row);

    public boolean addPersonNotifRow(NotificationDetailsReportRow row);
}
