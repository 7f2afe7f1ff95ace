/*
 * Fetches alertReportingService from the shared node context and expects the group active alert
 * report for a supervisor with id 5, called with 1 and 10, to stop at
 * GroupNotificationDAOImpl.java:474.
 */
package com.mitebex.apex.web.services;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;

import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.model.PersonImpl;

import org.junit.Test;

/**
 * The active alert report from the node's wiring (alertReportingService, PostgreSQL): the audit store's alerts
 * of a supervisor are read; the count of the old table's group notifications, merged into the same pages, stops at
 * its query built around a hidden string (GroupNotificationDAOImpl.java:474).
 */
public class AlertReportingServiceImplTest {

	@Test
	public void theOldNotificationsCountStopsAtItsHiddenQuery() throws Exception {
		AlertReportingService service = (AlertReportingService) NodeWiring.context().getBean("alertReportingService");
		PersonImpl supervisor = new PersonImpl();
		// Only the id is set on the supervisor; no other field is filled before the report call.
		supervisor.setId(5L);
		assertStopsAt("GroupNotificationDAOImpl.java:474", () -> service.getGroupActiveRelatedAlertReport(supervisor, 1, 10));
	}
}
