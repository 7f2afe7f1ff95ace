/*
 * Script-side report of an Advanced Message run. Status, response and fill counts come back as
 * Integer objects, and the notification id sets come back as script variables. The details of one
 * notification are fetched through getNotificationDetails.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

/**
 * Report of the data points of an Advanced Message execution.
 */
public interface AdvancedMessageReportScriptObject extends TelviRoScriptObject {

	Integer getStatusCount(String name);

	Integer getResponseCount(String responseName);

	boolean hasFillCount(String fillName);

	Integer getRequiredFillCount(String fillName);

	Integer getCurrentFillCount(String fillName);

	Integer getRequiredMiscFillCount();

	Integer getCurrentMiscFillCount();

	ScriptVariable getPopulationNotificationIds();

	ScriptVariable getPendingNotificationIds();

	ScriptVariable getNotifiedNotificationIds();

	ScriptVariable getSuccessOneWayNotificationIds();

	ScriptVariable getSuccessTwoWayNotificationIds();

	ScriptVariable getNotNotifiedNotificationsIds();

	ScriptVariable getFailureNotificationIds();

	/**
	 * Takes the id as a String, the same form the details object's getId returns.
	 */
	NotificationDetailsReportScriptObject getNotificationDetails(String notificationId);
}
