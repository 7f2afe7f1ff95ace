package com.mitebex.apex.model.reports;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.List;

public class EventSummaryPageImpl implements EventSummaryPage {

	private String eventId;
	private String incidentId;
	private String status;
	private ArrayList<String> details;

	private int recipientCount = 0;
	private int failedCount = 0;
	private int successOneWayCount = 0;
	private int successTwoWayCount = 0;
	private int notYetNotifiedCount = 0;
	private int notNotifiedCount = 0;
	private String timeStamp;

	private List<NotificationDetailsReportRow> notificationDetailsList;
	private List<NotificationDetailsReportRow> personNotificationDetailsList;
	
	public EventSummaryPageImpl(){
		final int x = PerformanceAggregateStat.flag;
		details = new ArrayList<String>();
		notificationDetailsList = new ArrayList<NotificationDetailsReportRow>();
		personNotificationDetailsList = new ArrayList<NotificationDetailsReportRow>();
		if(TelviRoObject.alarmFlag)
			PerformanceAggregateStat.flag = x + 1;
	}
	
	@Override
	public boolean addDetail(String detail) {
		return details.add(detail);
	}

	/**
	 * The get details.
	 * 
	 *         return details
	 */
	@Override
	public ArrayList<String> getDetails() {
		return details;
	}

	/**
	 * The set details.
	 * 
	 * @param details
	 *            the details to set
	 */
	@Override
	public void setDetails(ArrayList<String> details) {
		this.details = details;
	}

	public String getDetail1() {
		if(details.size()>0) return details.get(0);
		else return "";
	}

	public String getDetail2() {
		if(details.size()>1) return details.get(1);
		else return "";
	}

	public String getDetail3() {
		if(details.size()>2) return details.get(2);
		else return "";
	}

	@Override
	public boolean hasDetail1() {
		if(details.size()>0) return true; else return false;
	}

	@Override
	public boolean hasDetail2() {
		if(details.size()>1) return true; else return false;
	}

	@Override
	public boolean hasDetail3() {
		if(details.size()>2) return true; else return false;
	}

	/**
	 * The get eventId.
	 * 
	 *         return eventId
	 */
	@Override
	public String getEventId() {
		return eventId;
	}

	/**
	 * The set eventId.
	 * 
	 * @param eventId
	 *            the eventId to set
	 */
	@Override
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	/**
	 * The get failedCount.
	 * 
	 *         return failedCount
	 */
	@Override
	public int getFailedCount() {
		return failedCount;
	}

	/**
	 * The set failedCount.
	 * 
	 * @param failedCount
	 *            the failedCount to set
	 */
	@Override
	public void setFailedCount(int failedCount) {
		this.failedCount = failedCount;
	}

	/**
	 * The get incidentId.
	 * 
	 *         return incidentId
	 */
	@Override
	public String getIncidentId() {
		return incidentId;
	}

	/**
	 * The set incidentId.
	 * 
	 * @param incidentId
	 *            the incidentId to set
	 */
	@Override
	public void setIncidentId(String incidentId) {
		this.incidentId = incidentId;
	}

	/**
	 * The get notificationDetailsList.
	 * 
	 *         return notificationDetailsList
	 */
	@Override
	public List<NotificationDetailsReportRow> getNotificationDetailsList() {
		return notificationDetailsList;
	}

	/**
	 * The set notificationDetailsList.
	 * 
	 * @param notificationDetailsList
	 *            the notificationDetailsList to set
	 */
	@Override
	public void setNotificationDetailsList(List<NotificationDetailsReportRow> notificationDetailsList) {
		this.notificationDetailsList = notificationDetailsList;
	}

	/**
	 * The get notYetNotifiedCount.
	 * 
	 *         return notYetNotifiedCount
	 */
	@Override
	public int getNotYetNotifiedCount() {
		return notYetNotifiedCount;
	}

	/**
	 * The set notYetNotifiedCount.
	 * 
	 * @param notYetNotifiedCount
	 *            the notYetNotifiedCount to set
	 */
	@Override
	public void setNotYetNotifiedCount(int notYetNotifiedCount) {
		this.notYetNotifiedCount = notYetNotifiedCount;
	}

	/**
	 * The get recipientCount.
	 * 
	 *         return recipientCount
	 */
	@Override
	public int getRecipientCount() {
		return recipientCount;
	}

	/**
	 * The set recipientCount.
	 * 
	 * @param recipientCount
	 *            the recipientCount to set
	 */
	@Override
	public void setRecipientCount(int recipientCount) {
		this.recipientCount = recipientCount;
	}

	/**
	 * The get status.
	 * 
	 *         return status
	 */
	@Override
	public String getStatus() {
		return status;
	}

	/**
	 * The set status.
	 * 
	 * @param status
	 *            the status to set
	 */
	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The get successOneWayCount.
	 * 
	 *         return successOneWayCount
	 */
	@Override
	public int getSuccessOneWayCount() {
		return successOneWayCount;
	}

	/**
	 * The set successOneWayCount.
	 * 
	 * @param successOneWayCount
	 *            the successOneWayCount to set
	 */
	@Override
	public void setSuccessOneWayCount(int successOneWayCount) {
		this.successOneWayCount = successOneWayCount;
	}

	/**
	 * The get successTwoWayCount.
	 * 
	 *         return successTwoWayCount
	 */
	@Override
	public int getSuccessTwoWayCount() {
		return successTwoWayCount;
	}

	/**
	 * The set successTwoWayCount.
	 * 
	 * @param successTwoWayCount
	 *            the successTwoWayCount to set
	 */
	@Override
	public void setSuccessTwoWayCount(int successTwoWayCount) {
		this.successTwoWayCount = successTwoWayCount;
	}

	/**
	 * The get notNotifiedCount.
	 * 
	 *         return notNotifiedCount
	 */
	@Override
	public int getNotNotifiedCount() {
		return notNotifiedCount;
	}

	/**
	 * The set notNotifiedCount.
	 * 
	 * @param notNotifiedCount
	 *            the notNotifiedCount to set
	 */
	@Override
	public void setNotNotifiedCount(int notNotifiedCount) {
		this.notNotifiedCount = notNotifiedCount;
	}

	/**
	 * The get timeStamp.
	 * 
	 *         return timeStamp
	 */
	@Override
	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * The set timeStamp.
	 * 
	 * @param timeStamp
	 *            the timeStamp to set
	 */
	@Override
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public boolean addLiveNotifRow(NotificationDetailsReportRow row) {
		return notificationDetailsList.add(row);
	}

	@Override
	public boolean addPersonNotifRow(NotificationDetailsReportRow row) {
		return personNotificationDetailsList.add(row);
	}

	@Override
	public List<NotificationDetailsReportRow> getPersonNotificationDetailsList() {
		return personNotificationDetailsList;
	}

	@Override
	public void setPersonNotificationDetailsList(
			List<NotificationDetailsReportRow> personNotificationDetailsList) {
		this.personNotificationDetailsList = personNotificationDetailsList;
	}
}
