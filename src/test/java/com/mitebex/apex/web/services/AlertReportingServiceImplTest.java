package com.mitebex.apex.web.services;

import static org.junit.Assert.assertEquals;

import com.mitebex.apex.dao.hibernate.AlertReportingDAOImpl;
import com.mitebex.apex.dao.hibernate.GroupNotificationDAOImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.web.reports.alerts.AlertPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The active alert report lists the audit store's alerts first, then the old table's
 * notifications: the page totals count both on every page, so the old rows stay reachable.
 */
public class AlertReportingServiceImplTest {

	@Test
	@SuppressWarnings("unchecked")
	public void fullPageOfNewAlertsCountsTheOldNotificationsToo() {
		AlertReportingServiceImpl service = new AlertReportingServiceImpl();
		service.setAlertReportingDAO(new AlertReportingDAOImpl() {
			@Override
			public AlertPage getGroupActiveRelatedAlertReport(Person person, int pageNumber, int pageSize) {
				AlertPage page = new AlertPage(); // 20 new alerts: page 1 of 2 is full
				page.setItems(new ArrayList<Object>(Collections.nCopies(10, "new")));
				page.setTotalNumberOfItems(20);
				page.setTotalNumberOfPages(2);
				return page;
			}
		});
		service.setGroupNotificationDAO(new GroupNotificationDAOImpl() {
			@Override
			public int countActiveNotifications(Person person) {
				return 5;
			}

			@Override
			public List<GroupNotification> getOldActiveNotifications(Person person, int firstRecord, int returnSize) {
				throw new AssertionError("a full page has no room for old rows");
			}
		});
		AlertPage page = service.getGroupActiveRelatedAlertReport(new PersonImpl(), 1, 10);
		assertEquals(10, page.getItems().size());
		assertEquals(25, page.getTotalNumberOfItems());
		assertEquals(3, page.getTotalNumberOfPages());
	}
}
