/*
 * Implements the event summary page as a mutable bean whose detail and notification lists start
 * empty, so the add methods can be called at once. Detail lines are read by position: the first
 * three entries back getDetail1 to getDetail3 and the matching hasDetail checks. A nested
 * comparator orders notification rows by parsing each row's created time with a SimpleDateFormat
 * owned by that comparator.
 */
package com.mitebex.apex.model.reports;

import java.util.ArrayList;
import java.util.List;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class EventSummaryPageImpl implements EventSummaryPage {
    private String timeStamp;

    private String incidentId;
    private String eventId;
    private String status;

    private ArrayList<String> details;

    /**
     * All counts start at 0 and change only through their setters; nothing here keeps them
     * consistent with each other or with the row lists.
     */
    private int recipientCount = 0;
    private int failedCount = 0;
    private int successOneWayCount = 0;
    private int successTwoWayCount = 0;
    private int notYetNotifiedCount = 0;
    private int notNotifiedCount = 0;
    private List<NotificationDetailsReportRow> notificationDetailsList;
    private List<NotificationDetailsReportRow> personNotificationDetailsList;


    /**
     * Creating all three lists here keeps addDetail, addLiveNotifRow and addPersonNotifRow from
     * meeting a null list, unless a setter later stores null.
     */
    public EventSummaryPageImpl() {
        details = new ArrayList<String>();
	    notificationDetailsList = new ArrayList<NotificationDetailsReportRow>();
        personNotificationDetailsList = new ArrayList<NotificationDetailsReportRow>();
    }

    public boolean addDetail(String detail) {
        return details.add(detail);
    }

    public ArrayList<String> getDetails() {
        return details;
    }

    /**
     * Stores the caller's list itself, so later changes through either reference are seen by both;
     * a null here makes the detail getters and hasDetail checks throw.
     */
    public void setDetails(ArrayList<String> details) {
        this.details = details;
    }

    /**
     * Returns an empty string rather than failing when the entry is absent: with details ["a"],
     * getDetail1 is "a" while getDetail2 and getDetail3 are "".
     */
    public String getDetail1() {
        if (details.size() > 0) {
            return details.get(0);
        }
        return "";
    }

    public String getDetail2() {
        if (details.size() > 1) {
            return details.get(1);
        }
        return "";
    }

    public String getDetail3() {
        if (details.size() > 2) {
            return details.get(2);
        }
        return "";
    }

	public boolean hasDetail1() {
		if (details.size() > 0) {
			return true;
		}

		return false;
	}

	public boolean hasDetail2() {
		if (details.size() > 1) {
			return true;
		}

		return false;
	}

	public boolean hasDetail3() {
		if (details.size() > 2) {
			return true;
		}

		return false;
	}

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public String getIncidentId() {
        return incidentId;
    }

    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    public List<NotificationDetailsReportRow> getNotificationDetailsList() {
        return notificationDetailsList;
    }

    /**
     * Like setDetails, this keeps the given list itself, and addLiveNotifRow then appends to it.
     */
    public void setNotificationDetailsList(List<NotificationDetailsReportRow> notificationDetailsList) {
        this.notificationDetailsList = notificationDetailsList;
    }

    public int getNotYetNotifiedCount() {
        return notYetNotifiedCount;
    }

    public void setNotYetNotifiedCount(int notYetNotifiedCount) {
        this.notYetNotifiedCount = notYetNotifiedCount;
    }

    public int getRecipientCount() {
        return recipientCount;
    }

    public void setRecipientCount(int recipientCount) {
        this.recipientCount = recipientCount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getSuccessOneWayCount() {
        return successOneWayCount;
    }

    public void setSuccessOneWayCount(int successOneWayCount) {
        this.successOneWayCount = successOneWayCount;
    }

    public int getSuccessTwoWayCount() {
        return successTwoWayCount;
    }

    public void setSuccessTwoWayCount(int successTwoWayCount) {
        this.successTwoWayCount = successTwoWayCount;
    }

    public int getNotNotifiedCount() {
        return notNotifiedCount;
    }

    public void setNotNotifiedCount(int notNotifiedCount) {
        this.notNotifiedCount = notNotifiedCount;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean addLiveNotifRow(NotificationDetailsReportRow row) {
        return notificationDetailsList.add(row);
    }

    public boolean addPersonNotifRow(NotificationDetailsReportRow row) {
        return personNotificationDetailsList.add(row);
    }

    public List<NotificationDetailsReportRow> getPersonNotificationDetailsList() {
        return personNotificationDetailsList;
    }

    public void setPersonNotificationDetailsList(List<NotificationDetailsReportRow> personNotificationDetailsList) {
        this.personNotificationDetailsList = personNotificationDetailsList;
    }


/**
 * Compares rows by the instant parsed from getCreatedTime, earliest first. SimpleDateFormat keeps
 * parse state, so one instance should not be used by several threads at once.
 */
static class NotificationDetailsListCompletedTimeComparator implements Comparator<NotificationDetailsReportRow> {
    private static final String DATE_PATTERN = "".intern();
    private DateFormat df;
    final EventSummaryPageImpl page;

    /**
     * Private, so instances are made through the two-argument constructor, which passes the page
     * along; the format is built once per comparator and reused for every comparison.
     */
    private NotificationDetailsListCompletedTimeComparator(EventSummaryPageImpl page) {
      this.page = page;
      df = new SimpleDateFormat(DATE_PATTERN);
    }

    // Accessor constructor used by the enclosing page
    NotificationDetailsListCompletedTimeComparator(EventSummaryPageImpl page,
        Object unused) {
      this(page);
    }

    @Override
    public int compare(NotificationDetailsReportRow o1,
        NotificationDetailsReportRow o2) {
      // Rows whose time cannot be parsed sort after all parsed rows and are equal to each other.
      Date d1 = parseOrNull(o1.getCreatedTime());
      Date d2 = parseOrNull(o2.getCreatedTime());
      if (d1 == null || d2 == null) {
        // For example, only d1 unparsed gives 1, only d2 unparsed gives -1, and both unparsed
        // gives 0.
        return d1 == null ? (d2 == null ? 0 : 1) : -1;
      }
      return d1.compareTo(d2);
    }

    /**
     * Turns a ParseException into null so one bad timestamp does not abort a sort; compare then
     * applies its null ordering.
     */
    private Date parseOrNull(String text) {
      try{
        return df.parse(text);
      }catch (ParseException pe){
        return null;
      }
    }
  }
}
