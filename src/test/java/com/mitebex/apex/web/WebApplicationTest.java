package com.mitebex.apex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.services.view.NodeService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Jobs 20, 27, 28 and 29 through the container: Jetty on 127.0.0.1 serves src/main/webapp from its
 * WEB-INF/web.xml on the test class path, with the database of -DJDBC_URL.
 */
public class WebApplicationTest {

    private static Server server;
    private static WebAppContext webapp;
    private static String base;

    @BeforeClass
    public static void startContainer() throws Exception {
        // no database_update folder waits: the patch listener leaves the database as it is
        System.setProperty("patch.db.update.base.dir", Files.createTempDirectory("webapp").toString());
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** Job 20: the listeners ran in order and the root context loaded. */
    @Test
    public void webApplicationStarts() {
        assertTrue(webapp.isAvailable());
        assertEquals("Log4jContextClassLoaderSelector",
                System.getProperty("telviro.log4j.repository.selector"));
        WebApplicationContext root = WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext());
        assertNotNull(root.getBean("webUIUtility"));
    }

    /** Job 27: Clickatell's delivery receipt reaches ClickatellCallback and its messaging service. */
    @Test
    public void clickatellDeliveryReceiptIsTakenIn() throws Exception {
        NodeService nodes = (NodeService) WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext())
                .getBean("nodeService");
        Node node = nodes.createNode("APPLICATION_SERVER");
        node.setName("node-7");
        nodes.saveOrUpdate(node);
        // cliMsgId: notification id and node id; status 004: received by the recipient
        String answer = post("/ClickatellCallback.jsp", "application/x-www-form-urlencoded", "apiMsgId=5c2d1e&cliMsgId=1234:"
                + node.getId() + "&status=004&timestamp=1700000000&to=447700900123", null);
        assertEquals("200 ", answer);
    }

    /** Job 28: a SOAP call that needs the extended web services licence is refused on an installation without it. */
    @Test
    public void soapCallWithoutTheExtendedWebServicesLicenceIsRefused() throws Exception {
        String answer = soap("TelviRoWebService", "SuspendEvent", "<user>wsuser</user><password>secret</password>"
                + "<company>Default</company><eventIdentifier>42</eventIdentifier>");
        assertTrue(answer, answer.contains("EXTENDED_WEB_SERVICE_LICENSE_ERROR"));
    }

    /** Job 29: RegisterIntegrationAgent goes through AxisServlet into TelviRoWebServiceImpl and back. */
    @Test
    public void integrationAgentOfAnUnknownCompanyIsRefused() throws Exception {
        String answer = soap("TelviRoWebService", "RegisterIntegrationAgent", "<user>agentuser</user>"
                + "<password>secret</password><company>Nowhere</company><name>agent-7</name>"
                + "<heartbeatInterval>60</heartbeatInterval>");
        assertTrue(answer, answer.contains("COMPANY_DOES_NOT_EXIST"));
    }

    private static String soap(String service, String operation, String arguments) throws Exception {
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ns=\"http://services.web.apex.mitebex.com\"><soapenv:Body><ns:" + operation + ">"
                + arguments.replace("<", "<ns:").replace("<ns:/", "</ns:") + "</ns:" + operation
                + "></soapenv:Body></soapenv:Envelope>";
        return post("/services/" + service, "text/xml; charset=UTF-8", envelope, "urn:" + operation);
    }

    private static String post(String path, String contentType, String body, String soapAction) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        if (soapAction != null) {
            connection.setRequestProperty("SOAPAction", soapAction);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(answer);
        }
        return code + " " + answer.toString(StandardCharsets.UTF_8.name());
    }
}
