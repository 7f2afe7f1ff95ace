/*
 * Lists analytics event types and builds a display label for each by capitalising the
 * underscore-separated words of its name, so NOTIFIED_ONLY_SELF becomes "Notified Only Self".
 */
package com.quabelor.reb.client.analytics;

public enum AnalyticsEventType {
	COMMUNICATION_PLAN_CREATED, COMMUNICATION_PLAN_DELETED, COMMUNICATION_PLAN_IMPORTED, CONFERENCE_CALL_CREATED, DASHBOARD_CREATED, DASHBOARD_DELETED, DEVICES_UPDATED,
	FORM_CREATED, FORM_DELETED, GROUP_CREATED, GROUP_DELETED, INBOUND_INTEGRATION_CREATED, INTEGRATION_CREATED, INTEGRATION_DELETED, NOTIFIED_ONLY_SELF, NOTIFIED_OTHERS, 
	NOTIFICATION_SENT, OUTBOUND_INTEGRATION_CREATED, PUSH_DEVICE_REGISTERED, REPORT_SAVED_SEARCH_UPDATED, SCENARIO_CREATED, SCENARIO_DELETED, SHIFT_CREATED, SHIFT_DELETED, 
	USER_DELETED, USER_INVITED, USER_ADDED, OWN_DEVICE_UPDATED;
	
	public String toFriendlyName() {
		String[] parts = name().toLowerCase().split("_");
		String friendlyName = "";
		for(String part : parts) {
			// Each part needs at least one character; an empty part from a double underscore would
			// make charAt(0) throw.
			friendlyName += ("" + part.charAt(0)).toUpperCase() + part.substring(1) + " ";
		}
		return friendlyName.trim();
	}
}
