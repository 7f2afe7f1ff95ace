package com.mitebex.apex.component.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.component.scheduling.quartz.PersistentSchedulerManager;
import com.mitebex.apex.services.view.AuditService;
import com.quabelor.reb.services.report.ReportStatusDAO;
import com.quabelor.reb.services.report.ReportStatusServiceImpl;
import com.quabelor.webservices.HttpEventStatusDTO;
import com.quabelor.webservices.HttpReportStatusDTO;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.spi.TriggerFiredBundle;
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

    /** Only a delivered callback counts towards an event's callbacks; a refused one does not. */
    @Test
    public void refusedCallbackIsNotCounted() throws Exception {
        final List<Map<Long, Long>> saved = new ArrayList<Map<Long, Long>>();
        ReportStatusServiceImpl service = new ReportStatusServiceImpl();
        service.setReportStatusDAO(new ReportStatusDAO() {
            @Override
            public List<HttpReportStatusDTO> retrieveReportStatus(long lastInsertOrder, int maxResults) {
                return saved.isEmpty() ? Arrays.<HttpReportStatusDTO>asList(status(900001), status(900002)) : new ArrayList<HttpReportStatusDTO>();
            }

            @Override
            public Long retrieveMaxInsertOrder() {
                return 0L;
            }

            @Override
            public void updateNumOfCallbacksSent(Map<Long, Long> map) {
                saved.add(new HashMap<Long, Long>(map));
            }
        });
        ReportStatusJob job = new ReportStatusJob();
        job.setReportStatusService(service);
        job.setAuditService((AuditService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AuditService.class },
            (proxy, method, args) -> null));
        JobDetail detail = new JobDetail("reportStatusJob", "DEFAULT", ReportStatusJob.class);
        detail.getJobDataMap().put("lastProcessedInsertOrder", 0L);
        Date now = new Date();
        job.execute(new JobExecutionContext(null, new TriggerFiredBundle(detail, new CronTrigger("t", "DEFAULT", "0/15 * * * * ? *"),
            null, false, now, now, null, null), job));

        Map<Long, Long> expected = new HashMap<Long, Long>();
        expected.put(900001L, 1L);
        expected.put(900002L, 0L);
        assertEquals(expected, saved.get(0));
    }

    private HttpEventStatusDTO status(long event) {
        HttpEventStatusDTO dto = new HttpEventStatusDTO(event, event, 7L, url(event), new Date(0), "Terminated", "alice", 1L);
        dto.setInsertOrder(event);
        dto.setIsThrottle(false);
        return dto;
    }
}
