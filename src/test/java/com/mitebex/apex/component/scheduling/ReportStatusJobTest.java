package com.mitebex.apex.component.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.component.scheduling.quartz.PersistentSchedulerManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Job 31 from the node's wiring (applicationContext.xml through NodeBeanFactory, on PostgreSQL): the
 * scheduler fires reportStatusJob on its cron trigger; the job reads the terminated-event audits of
 * two events after the last reported one and posts each to the event's status callback URL, a local
 * receiver that accepts the first and answers 503 to the second. Auditing the outcome stops at a
 * hidden string (AuditDAOImpl.java:34), so neither callback is audited or counted there.
 */
public class ReportStatusJobTest {

    private final Map<String, String> received = new ConcurrentHashMap<String, String>();
    private HttpServer receiver;

    @Before
    public void startReceiver() throws Exception {
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            received.put(exchange.getRequestURI().getPath(), new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 503, -1);
            exchange.close();
        });
        receiver.start();
    }

    @After
    public void stopReceiver() {
        receiver.stop(0);
    }

    private String url(long event) {
        return "http://127.0.0.1:" + receiver.getAddress().getPort() + (event == 900001 ? "/ok" : "/down");
    }

    @Test
    public void scheduledJobPostsEventStatusesToTheirCallbacks() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        PersistentSchedulerManager scheduler = (PersistentSchedulerManager) beans.getBean("persistentSchedulerManager");
        JdbcTemplate db = new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource"));
        db.update("INSERT INTO ORGS (ORG_ID, WHEN_UPDATED, NAME, NUM_RS_CALLBACK, RS_CALLBACK_THROTTLE) VALUES (900001, now(), 'Acme', 5, 'Y')");
        // an event status reported before: the job starts after it
        db.update("INSERT INTO AUDIT_EVS_ALL (AUDIT_EV_ID, AUDIT_EV_DISCRIMINATOR, AP_AUDIT_EV_TYPE, EV_ID) VALUES (900001, 'TelviRoAuditEvent', 'EVENT_CREATED', 900001)");
        db.update("INSERT INTO AUDIT_EVS_ALL (AUDIT_EV_ID, AUDIT_EV_DISCRIMINATOR, AP_AUDIT_EV_TYPE, PARAM_4) VALUES (900002, 'StatusCallbackAuditEvent', 'REPORT_STATUS', 900001)");
        for (long event = 900001; event <= 900002; event++) {
            db.update("INSERT INTO EVS (EV_ID, COMPANY_ID, MESSAGE_PANEL_ID) VALUES (?, 900001, 900001)", event);
            db.update("INSERT INTO COMM (COMM_ID, CLASS_TYPE, COMM_EV_ID) VALUES (?, 'EventCommodity', ?)", event, event);
            db.update("INSERT INTO COMM_FLDS (COMM_FLD_ID, NAME, COMM_ID) VALUES (?, 'eventstatuscallbackurl', ?)", event, event);
            db.update("INSERT INTO COMM_VALUES (COMM_FLD_ID, VALUE, IDX) VALUES (?, ?, 0)", event, url(event));
            db.update("INSERT INTO AUDIT_EVS_ALL (AUDIT_EV_ID, AUDIT_EV_DISCRIMINATOR, AP_AUDIT_EV_TYPE, EV_ID, PARAM_1, PARAM_2, PROC_DATE, CREATION_DATE)"
                + " VALUES (?, 'TelviRoAuditEvent', 'EVENT_TERMINATED', ?, 'Terminated', 'alice', now(), now())", event + 2, event);
        }

        scheduler.start();
        try {
            String counts = "SELECT count(*) FROM EVS_REPORTSTATUS WHERE EV_ID IN (900001, 900002)";
            for (int i = 0; i < 60 && db.queryForObject(counts, Integer.class) < 2; i++) {
                Thread.sleep(1000);
            }
        } finally {
            scheduler.standby();
        }

        assertTrue(received.get("/ok").contains("\"eventId\":900001"));
        assertTrue(received.get("/down").contains("\"eventId\":900002"));
        assertEquals(Integer.valueOf(0), db.queryForObject("SELECT count(*) FROM AUDIT_EVS_ALL WHERE AP_AUDIT_EV_TYPE = 'REPORT_STATUS' AND AUDIT_EV_ID <> 900002", Integer.class));
    }
}
