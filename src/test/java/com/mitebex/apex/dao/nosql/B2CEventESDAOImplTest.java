package com.mitebex.apex.dao.nosql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.apex.dao.B2CEventDAO;
import com.mitebex.apex.dao.nosql.esclient.exception.BulkException;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.b2c.B2CEvent;
import com.mitebex.apex.model.b2c.B2CEventImpl;
import com.mitebex.apex.services.B2CReportingServiceImpl;
import com.quabelor.reb.client.event.B2CEventAttribute;
import com.quabelor.reb.client.event.EventsFilter;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.client.reporting.ReportDateRange;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * B2C event indexing and search (job 34): B2CReportingServiceImpl writes an event to its primary
 * store and, through B2CEventESDAOImpl's bulk queue and ESHttpClient, to ElasticSearch, then reads
 * it back with the searches ESQueryConstructor builds. ElasticSearch is an HTTP stand-in on
 * 127.0.0.1. (The direct, non-bulk index path stops at the hidden REST method names of Index.)
 */
public class B2CEventESDAOImplTest
{
    private ElasticsearchStandIn elasticsearch;
    private final List<B2CEventESDAOImpl> daos = new ArrayList<B2CEventESDAOImpl>();

    @Before
    public void startElasticsearch() throws Exception
    {
        elasticsearch = new ElasticsearchStandIn();
    }

    @After
    public void stop()
    {
        for (B2CEventESDAOImpl dao : daos)
        {
            dao.destroy();
        }
        elasticsearch.stop();
    }

    @Test
    public void savedEventIsIndexedAndFoundByIdAndByCompany() throws Exception
    {
        B2CReportingServiceImpl service = new B2CReportingServiceImpl();
        service.setB2cEventDAO(primaryStore());
        service.setB2cEventESDAO(esDAO(elasticsearch.url()));
        service.setInsertEventToES(true);

        long id = service.saveEvent(event(7, "555-0101", "Outage", "priority", "high"));
        service.saveEvent(event(8, "555-0202", "Billing", "priority", "low"));

        B2CEvent found = service.getEvent(id);
        assertEquals(id, found.getId());
        assertEquals(7, found.getOrgId());
        assertEquals("555-0101", found.getDevicePIN());
        assertEquals("Outage", found.getFormName());
        assertEquals("sms engine", found.getEngineName());
        assertEquals("carrier", found.getProviderName());
        assertEquals("high", found.getProperties().get("priority"));
        assertEquals(Arrays.asList("weekdays"), found.getDeliveryWindows());
        assertTrue(Math.abs(found.getCreateDate().getTime() - System.currentTimeMillis()) < 60000L);

        EventsFilter filter = new EventsFilter();
        filter.setDateRange(ReportDateRange.allDates());
        BufferedResults<B2CEvent> page = service.getEvents(7L, 0, 20, B2CEventAttribute.EVENT_CREATION_TIMESTAMP, false, filter);
        assertEquals(1L, page.getTotalSize());
        assertEquals("555-0101", page.getResults().get(0).getDevicePIN());
    }

    @Test
    public void missingRefusedAndUnreachableAreReported() throws Exception
    {
        B2CEventESDAOImpl dao = esDAO(elasticsearch.url());

        // an id that was never indexed
        try
        {
            dao.getEvent(404L);
            fail("an unknown event must not be answered");
        }
        catch (TelviRoRuntimeException expected)
        {
        }

        // a document the index refuses: its id comes back to the saver
        elasticsearch.refusedIds.add("51");
        try
        {
            dao.saveEvent(withId(event(7, "555-0303", "Outage", "priority", "high"), 51L));
            fail("a refused document must be reported");
        }
        catch (BulkException expected)
        {
            assertEquals(Collections.singletonList("51"), expected.getFailedIds());
        }
        assertEquals(0, elasticsearch.count("b2c", "event"));

        // a host that refuses connections: the client goes on to the next host
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            deadPort = socket.getLocalPort();
        }
        B2CEventESDAOImpl failingOver = esDAO("http://127.0.0.1:" + deadPort, elasticsearch.url());
        failingOver.saveEvent(withId(event(7, "555-0404", "Outage", "priority", "low"), 52L));
        assertEquals("555-0404", failingOver.getEvent(52L).getDevicePIN());

        // a host that answers with an error status
        elasticsearch.failWithStatus = 503;
        EventsFilter filter = new EventsFilter();
        filter.setDateRange(ReportDateRange.allDates());
        try
        {
            dao.getEvents(7L, 0, 20, B2CEventAttribute.SENDER, true, filter);
            fail("a failed search must not be answered as an empty page");
        }
        catch (TelviRoRuntimeException expected)
        {
            assertEquals("Service Unavailable", expected.getMessage());
        }
    }

    private B2CEventESDAOImpl esDAO(String... hostUrls)
    {
        B2CEventESDAOImpl dao = new B2CEventESDAOImpl();
        dao.setHostUrls(new ArrayList<String>(Arrays.asList(hostUrls)));
        dao.setEsIndex("b2c");
        dao.setEsEventType("event");
        dao.setBulkInsert(true);
        dao.setBulkCheckInterval(60);
        dao.setMaxDocumentInBulkQueue(1);
        dao.initial();
        daos.add(dao);
        return dao;
    }

    private static B2CEventImpl event(int orgId, String device, String form, String property, String value)
    {
        B2CEventImpl event = new B2CEventImpl();
        event.setOrgId(orgId);
        event.setDevicePIN(device);
        event.setFormName(form);
        event.setProviderName("carrier");
        event.setEngineName("sms engine");
        event.setUserServiceProviderName("mobile operator");
        event.setSender("dispatch");
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put(property, value);
        event.setProperties(properties);
        event.setDeliveryWindows(Arrays.asList("weekdays"));
        return event;
    }

    private static B2CEventImpl withId(B2CEventImpl event, long id)
    {
        event.setId(id);
        return event;
    }

    /** The primary (relational) event store: it hands out the ids. */
    private static B2CEventDAO primaryStore()
    {
        final AtomicLong ids = new AtomicLong(40L);
        return (B2CEventDAO) Proxy.newProxyInstance(B2CEventDAO.class.getClassLoader(),
            new Class<?>[] { B2CEventDAO.class }, (proxy, method, args) -> {
                if (method.getName().equals("saveEvent"))
                {
                    return ids.incrementAndGet();
                }
                throw new AssertionError("reads must go to ElasticSearch: " + method.getName());
            });
    }
}
