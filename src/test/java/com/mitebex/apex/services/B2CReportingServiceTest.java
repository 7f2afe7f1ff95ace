package com.mitebex.apex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.dao.nosql.B2CEventESDAOImpl;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.b2c.B2CEventImpl;
import com.mitebex.apex.services.b2c.B2CReportingService;
import com.quabelor.reb.client.event.B2CEventAttribute;
import com.quabelor.reb.client.event.EventsFilter;
import com.quabelor.reb.client.reporting.ReportDateRange;

import elasticsearch.ElasticsearchStandIn;

import java.net.URI;
import java.util.Collections;

import org.junit.Test;
import org.springframework.dao.InvalidDataAccessApiUsageException;

/**
 * Job 34 from the node's wiring (applicationContext.xml through NodeBeanFactory): b2cEventESDAO
 * indexes B2C events in bulk on the Elasticsearch stand-in, started on the host the setting
 * elasticsearch.host.url names, and b2cReportingService finds them there. Saving through
 * b2cReportingService stops first at its relational store, whose insert_new_event procedure no
 * schema of the tree holds (B2CEventDAOImpl.java:184).
 */
public class B2CReportingServiceTest {

    private static B2CEventImpl event(long id, int orgId) {
        B2CEventImpl event = new B2CEventImpl();
        event.setId(id);
        event.setOrgId(orgId);
        event.setDevicePIN("555-" + id);
        event.setFormName("Outage");
        event.setProviderName("carrier");
        event.setEngineName("sms engine");
        event.setUserServiceProviderName("mobile operator");
        event.setSender("dispatch");
        event.setProperties(Collections.singletonMap("priority", "high"));
        event.setDeliveryWindows(Collections.singletonList("weekdays"));
        return event;
    }

    @Test
    public void eventsAreIndexedAndFound() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        B2CEventESDAOImpl index = (B2CEventESDAOImpl) beans.getBean("b2cEventESDAO");
        B2CReportingService service = (B2CReportingService) beans.getBean("b2cReportingService");
        ElasticsearchStandIn elasticsearch = new ElasticsearchStandIn(URI.create(index.getHostUrls().get(0)).getPort());
        try {
            try {
                service.saveEvent(event(1, 7));
                fail("the relational store has no insert_new_event procedure");
            } catch (InvalidDataAccessApiUsageException expected) {
            }
            // a full bulk queue is sent at once
            for (int i = 1; i <= index.getMaxDocumentInBulkQueue(); i++) {
                index.saveEvent(event(i, i % 2 == 0 ? 7 : 8));
            }

            assertEquals("555-3", service.getEvent(3).getDevicePIN());
            assertEquals("high", service.getEvent(3).getProperties().get("priority"));
            EventsFilter filter = new EventsFilter();
            filter.setDateRange(ReportDateRange.allDates());
            assertEquals(index.getMaxDocumentInBulkQueue() / 2,
                service.getEvents(7L, 0, 20, B2CEventAttribute.EVENT_CREATION_TIMESTAMP, false, filter).getTotalSize());
            try {
                service.getEvent(404404);
                fail("an event that was never indexed");
            } catch (TelviRoRuntimeException expected) {
            }
        } finally {
            elasticsearch.stop();
        }
    }
}
