/*
 * Drives the B2C reporting service as the node's Spring wiring builds it. A fresh schema is
 * created, the service and both event DAOs come from NodeBeanFactory, and an ElasticsearchStandIn
 * starts on the port of the first host URL the index DAO holds. Events saved through the service
 * are checked in the database store, flushed to the index by filling the bulk queue, then read
 * back, searched, filtered, and queried for property names and log rows. A second test inserts one
 * queued notification row by SQL and reads it through the pending-notifications drilldown.
 */
package com.mitebex.apex.services;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.dao.B2CEventDAO;
import com.mitebex.apex.dao.nosql.B2CEventESDAOImpl;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.b2c.B2CEvent;
import com.mitebex.apex.model.b2c.B2CEventImpl;
import com.mitebex.apex.services.b2c.B2CReportingService;
import com.quabelor.reb.client.event.B2CEventAttribute;
import com.quabelor.reb.client.event.EventsFilter;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.client.reporting.NotificationsReportDTO.ReportType;
import com.quabelor.reb.client.reporting.ReportDateRange;
import com.quabelor.reb.client.reporting.b2cnotifications.rows.B2CNotificationsReportDTO;

import elasticsearch.ElasticsearchStandIn;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * From the node's wiring (applicationContext.xml through NodeBeanFactory) on the shipped schema:
 * b2cReportingService saves B2C events in PostgreSQL (insert_new_event) and queues them, with the id that
 * returned, for bulk indexing on the Elasticsearch stand-in, started on the host the setting
 * elasticsearch.host.url names; events are read and searched there, property names are suggested from
 * event_properties_keys and the event log is read from audit_events; a search with a property filter stops at
 * StringUtility's class initialiser (ESQueryConstructor.java:154).
 */
public class B2CReportingServiceTest {

    /**
     * Builds an event for one organisation and device with a single priority property. Every other
     * field is fixed, so events differ only in these three values, and the id is left unset for
     * the save to assign.
     */
    private static B2CEventImpl event(int orgId, String device, String priority) {
        B2CEventImpl event = new B2CEventImpl();
        event.setOrgId(orgId);
        event.setDevicePIN(device);
        event.setFormName("Outage");
        event.setProviderName("carrier");
        event.setEngineName("sms engine");
        event.setUserServiceProviderName("mobile operator");
        event.setSender("dispatch");
        event.setProperties(Collections.singletonMap("priority", priority));
        event.setDeliveryWindows(Collections.singletonList("weekdays"));
        return event;
    }

    @Test
    public void eventsAreStoredIndexedAndFound() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        B2CEventESDAOImpl index = (B2CEventESDAOImpl) beans.getBean("b2cEventESDAO");
        B2CEventDAO store = (B2CEventDAO) beans.getBean("b2cEventDAO");
        B2CReportingService service = (B2CReportingService) beans.getBean("b2cReportingService");
        // ElasticsearchStandIn listens on the port taken from the configured host URL, so the
        // index DAO reaches it without any change to the wiring; it is stopped in finally so a
        // failing assertion does not leave the port bound.
        ElasticsearchStandIn elasticsearch = new ElasticsearchStandIn(URI.create(index.getHostUrls().get(0)).getPort());
        try {
            // Both events belong to organisation 7; their ids come back from the database insert
            // and serve below for direct lookup and for the expected search order.
            long high = service.saveEvent(event(7, "555-1", "high"));
            long low = service.saveEvent(event(7, "555-2", "low"));
            assertEquals("high", store.getEvent(high).getProperties().get("priority"));
            assertEquals("555-2", store.getEvent(low).getDevicePIN());
            // the bulk queue is sent when full (its timer first runs after two minutes)
            for (int i = 2; i < index.getMaxDocumentInBulkQueue(); i++) {
                // Fillers go to organisation 8 so they stay out of the organisation-7 search, and
                // their ids are set by hand from 1002 upward because they bypass the database that
                // assigns ids. Starting at 2 makes the two service saves plus the fillers exactly
                // fill the queue: a maximum of 100 gives 98 fillers, 100 documents in all.
                B2CEventImpl other = event(8, "555-" + i, "high");
                other.setId(1000 + i);
                index.saveEvent(other);
            }

            assertEquals("555-1", service.getEvent(high).getDevicePIN());
            EventsFilter filter = new EventsFilter();
            filter.setDateRange(ReportDateRange.past1Hour());
            // Searches organisation 7 over the past hour for the first page of 20, sorted by
            // creation timestamp; with the flag true the test expects the event saved first at
            // index 0.
            BufferedResults<B2CEvent> found = service.getEvents(7L, 0, 20, B2CEventAttribute.EVENT_CREATION_TIMESTAMP, true, filter);
            assertEquals(2, found.getTotalSize());
            assertEquals(high, found.getResults().get(0).getId());
            // a property filter stops in the query's construction at StringUtility's class initialiser
            filter.getEventPropertyFields().put("priority", "HIGH");
            // The same filter object is reused with a property entry added and the sort flag
            // flipped; assertStopsAt receives the call and the source position it is expected to
            // end at.
            assertStopsAt("ESQueryConstructor.java:154", () -> service.getEvents(7L, 0, 20, B2CEventAttribute.EVENT_CREATION_TIMESTAMP, false, filter));
            // The prefix PRIO yields the key priority, so the suggestion matches regardless of
            // case; the filter passed still carries the priority entry added above.
            assertEquals(Collections.singletonList("priority"), service.findEventPropertyNames(7, filter, "PRIO", 10).getItems());
            // No audit rows exist for a newly saved event, so the log report counts zero rows and
            // returns an empty list.
            assertEquals(0, service.getEventLogReportTotalRows(high));
            assertEquals(Collections.emptyList(), service.getEventLogReportRow(high, true));
            try {
                // No save in this test produced this id; the service reports the miss by throwing
                // TelviRoRuntimeException instead of returning null.
                service.getEvent(404404);
                fail("an event that was never saved");
            } catch (TelviRoRuntimeException expected) {
            }
        } finally {
            elasticsearch.stop();
        }
    }

    @Test
    public void pendingNotificationsReportGivesElapsedTime() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        B2CReportingService service = (B2CReportingService) beans.getBean("b2cReportingService");
        // The row is written directly by SQL as queued 90 seconds ago in UTC, with event_date set
        // to today's UTC date; organisation 9 appears nowhere else in these tests.
        new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource")).update("insert into summary.notifications"
                + " (org_id, device_pin, event_id, status, event_creation_timestamp, event_date) values (9, '555-9', 90, 'QUEUED',"
                + " now() at time zone 'UTC' - interval '90 seconds', (now() at time zone 'UTC')::date)");
        Date now = new Date();
        // The window spans one hour either side of now and the organisation list holds only 9, so
        // exactly the inserted row is expected back, as a PendingRow.
        B2CNotificationsReportDTO pending = service.getNotificationReportDrilldownData(Locale.ENGLISH, "en", false, ReportType.PENDING,
                Collections.emptyMap(), new Date(now.getTime() - 3600000), new Date(now.getTime() + 3600000), null, false, 0, 20,
                Collections.singletonList(9L), "pending-report");
        assertEquals(1, pending.getRows().size());
        long elapsed = ((B2CNotificationsReportDTO.PendingRow) pending.getRows().get(0)).getElapsedTime();
        // Elapsed time is read as seconds: the row was created 90 seconds before the query, and
        // the bound of 3600 allows a slow run while rejecting milliseconds, which would give at
        // least 90000.
        assertTrue(elapsed >= 90 && elapsed < 3600);
    }
}
