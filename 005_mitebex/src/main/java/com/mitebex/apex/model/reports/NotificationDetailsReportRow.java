/*
 * Declares the string fields of one notification detail row, each with a getter and setter except
 * the display name, which only has a getter.
 */
package com.mitebex.apex.model.reports;

public interface NotificationDetailsReportRow {

	public String getCompletedTime();

	public void setCompletedTime(String completedTime);

	/**
	 * This created time text is what the comparator in EventSummaryPageImpl parses to order rows.
	 */
	public String getCreatedTime();

	public void setCreatedTime(String createdTime);

	public String getEventId();

	public void setEventId(String eventId);

	public String getRecipient();

	public void setRecipient(String recipient);

	public String getPersonName();

	public void setPersonName(String personName);

    public String getSender();

    public void setSender(String sender);

	public String getStatus();

	public void setStatus(String status);

	public void setResponse(String response);

	public String getResponse();

	public void setParentId(String parentId);

	public String getParentId();

	public void setId(String id);

	public String getId();

	public String getGroupName();

	public void setGroupName(String groupName);
	public String getDynamicTeamName();

	public void setDynamicTeamName(String dynamicTeamName);

	public String getDisplayName();
}
