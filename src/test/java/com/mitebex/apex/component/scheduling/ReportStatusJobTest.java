package com.mitebex.apex.component.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitebex.apex.audit.StatusCallbackAuditEvent;
import com.mitebex.apex.services.view.AuditService;
import com.quabelor.reb.services.report.ReportStatusDAO;
import com.quabelor.reb.services.report.ReportStatusServiceImpl;
import com.quabelor.webservices.HttpDeliveryStatusDTO;
import com.quabelor.webservices.HttpEventStatusDTO;
import com.quabelor.webservices.HttpReportStatusDTO;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.spi.TriggerFiredBundle;

/**
 * Job 31: ReportStatusJob takes the queued report statuses from ReportStatusServiceImpl, posts each
 * through its HttpReport*StatusSender to the customer's callback URL (a local HTTP server here),
 * audits the outcome and stores the callback counts. The statuses come from ReportStatusDAO's
 * native SQL over the audit tables; the tree holds no Hibernate mapping for EventReportStatus
 * (updateNumOfCallbacksSent), so the DAO's rows are given here.
 */
public class ReportStatusJobTest {

    private HttpServer server;
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> authHeaders = Collections.synchronizedList(new ArrayList<String>());
    private volatile int status = 200;

    private final List<StatusCallbackAuditEvent> audits = new ArrayList<StatusCallbackAuditEvent>();
    private final List<Map<Long, Long>> savedCounts = new ArrayList<Map<Long, Long>>();
    private final List<Long> requestedAfter = new ArrayList<Long>();
    private final List<Integer> requestedSizes = new ArrayList<Integer>();
    private final List<List<HttpReportStatusDTO>> pages = new ArrayList<List<HttpReportStatusDTO>>();
    private Long lastDelivered;
    private Long maxInsertOrder = 0L;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/callback", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (exchange.getRequestURI().getPath().endsWith("/secure") && auth == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"callbacks\"");
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            authHeaders.add(auth);
            bodies.add(read(exchange.getRequestBody()));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/callback" + path;
    }

    private ReportStatusJob job() {
        ReportStatusDAO dao = new ReportStatusDAO() {
            @Override
            public List<HttpReportStatusDTO> retrieveReportStatus(long lastInsertOrder, int maxResults) {
                requestedAfter.add(lastInsertOrder);
                requestedSizes.add(maxResults);
                return pages.isEmpty() ? new ArrayList<HttpReportStatusDTO>() : pages.remove(0);
            }

            @Override
            public Long retrieveLastDeliveredInsertOrder() {
                return lastDelivered;
            }

            @Override
            public Long retrieveMaxInsertOrder() {
                return maxInsertOrder;
            }

            @Override
            public void updateNumOfCallbacksSent(Map<Long, Long> map) {
                savedCounts.add(new HashMap<Long, Long>(map));
            }
        };
        ReportStatusServiceImpl service = new ReportStatusServiceImpl();
        service.setReportStatusDAO(dao);
        AuditService auditService = (AuditService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { AuditService.class }, (proxy, method, args) -> {
                if (method.getName().equals("saveOrUpdateAuditEvent")) {
                    audits.add((StatusCallbackAuditEvent) args[0]);
                }
                return null;
            });
        ReportStatusJob job = new ReportStatusJob();
        job.setReportStatusService(service);
        job.setAuditService(auditService);
        return job;
    }

    private static JobExecutionContext context(ReportStatusJob job, String cron, JobDetail detail) throws Exception {
        CronTrigger trigger = new CronTrigger("reportStatus", "reb", cron);
        Date now = new Date();
        return new JobExecutionContext(null, new TriggerFiredBundle(detail, trigger, null, false, now, now, null, null), job);
    }

    private static HttpEventStatusDTO eventStatus(long insertOrder, long eventId, String callbackUrl) {
        HttpEventStatusDTO dto = new HttpEventStatusDTO(100 + insertOrder, eventId, 7L, callbackUrl, new Date(0), "Terminated",
            "alice", 1L);
        dto.setInsertOrder(insertOrder);
        dto.setIsThrottle(false);
        return dto;
    }

    private static HttpDeliveryStatusDTO delivery(long insertOrder, long eventId, String callbackUrl, long max, long sent) {
        HttpDeliveryStatusDTO dto = new HttpDeliveryStatusDTO(100 + insertOrder, eventId, 8L, callbackUrl, new Date(0), "bob",
            "Work Email", "Delivered");
        dto.setInsertOrder(insertOrder);
        dto.setIsThrottle(true);
        dto.setMaxNumOfCallbacks(max);
        dto.setNumOfCallbacksSent(sent);
        dto.setOrgId(1L);
        return dto;
    }

    @Test
    public void postsQueuedStatusesToTheirCallbackUrlsAndAuditsThem() throws Exception {
        pages.add(new ArrayList<HttpReportStatusDTO>(Collections.singletonList(eventStatus(5, 42, url("/events")))));
        JobDetail detail = new JobDetail("reportStatus", "reb", ReportStatusJob.class);
        ReportStatusJob job = job();

        job.execute(context(job, "0/15 * * * * ? *", detail));

        assertEquals(1, bodies.size());
        JsonObject payload = JsonParser.parseString(bodies.get(0)).getAsJsonObject();
        assertEquals(42L, payload.get("eventId").getAsLong());
        assertEquals("Terminated", payload.get("status").getAsString());
        assertFalse("bookkeeping fields stay out of the payload", payload.has("callbackUrl"));
        assertEquals(1, audits.size());
        assertEquals("Successfully sent event status TERMINATED. Event state change triggered by alice",
            audits.get(0).getAuditMessage());
        assertEquals(Collections.singletonMap(42L, 1L), savedCounts.get(0));
        assertEquals(5L, detail.getJobDataMap().get("lastProcessedInsertOrder"));
        // the 15 second schedule takes at most 30 statuses per run
        assertEquals(Integer.valueOf(30), requestedSizes.get(0));
    }

    /** A throttled event gets callbacks up to its maximum; the one reaching it is audited once. */
    @Test
    public void throttledEventStopsAtItsMaximumOfCallbacks() throws Exception {
        List<HttpReportStatusDTO> page = new ArrayList<HttpReportStatusDTO>();
        page.add(delivery(1, 9, url("/deliveries"), 2, 1));
        page.add(delivery(2, 9, url("/deliveries"), 2, 1));
        pages.add(page);
        JobDetail detail = new JobDetail("reportStatus", "reb", ReportStatusJob.class);
        ReportStatusJob job = job();

        job.execute(context(job, "0/15 * * * * ? *", detail));

        assertEquals(1, bodies.size());
        assertEquals(Collections.singletonMap(9L, 2L), savedCounts.get(0));
        assertEquals(2, audits.size());
        assertEquals("Reached Report Status Callback Throttle maximum of 2", audits.get(1).getAuditMessage());
        assertEquals("the skipped status is not fetched again", 2L, detail.getJobDataMap().get("lastProcessedInsertOrder"));
    }

    /**
     * A refused post is audited with the HTTP status and the URL without its credentials; the
     * credentials of the URL answer the endpoint's basic authentication challenge.
     */
    @Test
    public void failedPostIsAuditedWithoutTheUrlCredentials() throws Exception {
        status = 503;
        String secured = url("/secure").replace("http://", "http://hook:s3cret@");
        pages.add(new ArrayList<HttpReportStatusDTO>(Collections.singletonList(eventStatus(3, 11, secured))));
        JobDetail detail = new JobDetail("reportStatus", "reb", ReportStatusJob.class);
        ReportStatusJob job = job();

        job.execute(context(job, "0/15 * * * * ? *", detail));

        assertEquals(1, authHeaders.size());
        assertTrue(authHeaders.get(0).startsWith("Basic "));
        String message = audits.get(0).getAuditMessage();
        assertEquals("Failed to send event status TERMINATED to " + url("/secure")
            + ": [HTTP status code 503 - Service Unavailable]", message);
        assertEquals(3L, detail.getJobDataMap().get("lastProcessedInsertOrder"));
    }

    /**
     * The first run starts after the last delivered status; a daily schedule fetches its 10000
     * statuses in pages of 500, and an empty page moves the position to the maximum read at the
     * start so the next run does not scan again.
     */
    @Test
    public void firstRunResumesAfterLastDeliveredAndPagesLargeRuns() throws Exception {
        lastDelivered = 40L;
        maxInsertOrder = 60L;
        pages.add(new ArrayList<HttpReportStatusDTO>(Collections.singletonList(eventStatus(41, 12, url("/events")))));
        JobDetail detail = new JobDetail("reportStatus", "reb", ReportStatusJob.class);
        ReportStatusJob job = job();

        job.execute(context(job, "0 30 02 ? * *", detail));

        assertEquals(Long.valueOf(40L), requestedAfter.get(0));
        assertEquals(Long.valueOf(41L), requestedAfter.get(1));
        assertEquals(Integer.valueOf(500), requestedSizes.get(0));
        assertEquals(Integer.valueOf(500), requestedSizes.get(1));
        assertEquals(60L, detail.getJobDataMap().get("lastProcessedInsertOrder"));
    }
}
