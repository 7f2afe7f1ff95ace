/*
 * One notification's report entry for scripts. Every field, including times and ids, is returned
 * as a String.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

/**
 * Report of the details of one notification of an Advanced Message.
 */
public interface NotificationDetailsReportScriptObject extends TelviRoScriptObject {

	String getCompletedTime();

	String getCreatedTime();

	String getEventId();

	String getRecipient();

	String getPersonName();

	String getSender();

	String getStatus();

	String getResponse();

	String getParentId();

	/**
	 * Returned as a String, which is the form getNotificationDetails of the report takes.
	 */
	String getId();

	String getGroupName();

	String getDynamicTeamName();

	String getDisplayName();
}
