package com.mitebex.apex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.web.cocoon.actions.WebUIUtility;
import com.mitebex.apex.web.cocoon.filter.query.HttpQueryCryptor;
import com.mitebex.apex.web.services.XMLDataService;
import com.mitebex.apex.web.xml.data.ImportResult;
import com.mitebex.apex.web.services.TelviRoWebServiceUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Jobs 20, 21, 25, 27, 28 and 29 through the container: Jetty on 127.0.0.1 serves src/main/webapp from its
 * WEB-INF/web.xml, on the database of -DJDBC_URL with the shipped schema.
 */
public class WebApplicationTest {

    private static Server server;
    private static WebAppContext webapp;
    private static String base;

    @BeforeClass
    public static void startContainer() throws Exception {
        TestDatabase.create();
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

    /** Job 20: the listeners ran (the patch run found no update folder) and the root context loaded. */
    @Test
    public void webApplicationStarts() {
        assertTrue(webapp.isAvailable());
        assertEquals("Log4jContextClassLoaderSelector", System.getProperty("telviro.log4j.repository.selector"));
        WebApplicationContext root = WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext());
        assertNotNull(root.getBean("webUIUtility"));
    }

    /**
     * Job 21. The sign-on page passes the filters to the pages' servlet. An anonymous page
     * request is sent to sign out; a sign-on reaches WebAuthenticationFilter, whose WebUIUtility's authentication
     * service stops in its licence advice at the licence service's hidden bean name.
     */
    @Test
    public void signOnReachesTheAuthenticationService() throws Exception {
        String page = get("/signOn.do");
        assertTrue(page, page.startsWith("200 ")); // the page itself: CocoonPagesTest

        HttpURLConnection anonymous = (HttpURLConnection) new URL(base + "/MyProfile/index/index.do").openConnection();
        anonymous.setInstanceFollowRedirects(false);
        assertEquals(302, anonymous.getResponseCode());
        assertEquals(base + "/signOut.do", anonymous.getHeaderField("Location"));

        String answer = post("/signOn.do", "application/x-www-form-urlencoded", "username=jdoe&password=pw1", null);
        assertTrue(answer, answer.startsWith("500 ") && answer.contains("(WebAuthenticationFilter.java:515)"));
        assertTrue(answer, answer.contains("No bean named &apos;&apos; available"));
        assertTrue(answer, answer.contains("LicenseInterceptor.getLicenseService(LicenseInterceptor.java:55)"));

        // an encrypted link (?_data=) is refused: its cryptor's cipher stops at its hidden key store type
        assertTrue(get("/signOn.do?_data=x").startsWith("400 "));
        HttpQueryCryptor links = (HttpQueryCryptor) root().getBean("httpQueryCryptor");
        NodeWiring.assertStopsAt("TripleDES.java:118", () -> links.decrypt(null, "x"));
    }

    /**
     * Job 25: the pages' import service (webUIUtility's xmlDataService) reads a spreadsheet upload; the person row's
     * first look-up goes through the person service's user licence advice, where it stops; the row comes back with its
     * problem.
     */
    @Test
    public void bulkImportStopsAtTheUserLicenceAdvice() throws Exception {
        XMLDataService imports = ((WebUIUtility) root().getBean("webUIUtility")).getXmlDataService();
        Organization company = new Organization();
        company.setId(1L);
        PersonImpl importer = new PersonImpl();
        importer.setOrganization(company);
        String workbook = "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">" + sheet("Persons", "UserID,FirstName,LastName", "ann,Ann,Lee")
                + sheet("Groups", "GroupName,Description,Timezone") + sheet("GroupMembers", "GroupName,UserID") + "</Workbook>";
        ImportResult result = imports.importData(new ByteArrayInputStream(workbook.getBytes(StandardCharsets.UTF_8)),
                Collections.<String, String>emptyMap(), importer);
        assertEquals(1, result.getPersonAddResults().getFailures());
        String annotated = new String(result.getResults(), StandardCharsets.UTF_8);
        assertTrue(annotated, annotated.contains("Organization cannot be cast to class com.mitebex.apex.model.Person"));
        NodeWiring.assertStopsAt("NumberOfUsersLicenseInterceptor.java:61", () -> imports.getPersonService().getPersonIdByTargetName(company, "ann"));
    }

    /** A worksheet of comma-separated rows. */
    private static String sheet(String name, String... rows) {
        StringBuilder sheet = new StringBuilder("<Worksheet ss:Name=\"" + name + "\"><Table ss:ExpandedColumnCount=\"3\">");
        for (String row : rows) {
            sheet.append("<Row><Cell><Data ss:Type=\"String\">").append(row.replace(",", "</Data></Cell><Cell><Data ss:Type=\"String\">"))
                    .append("</Data></Cell></Row>");
        }
        return sheet.append("</Table></Worksheet>").toString();
    }

    private static WebApplicationContext root() {
        return WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext());
    }

    /** Job 27: Clickatell's delivery receipt reaches its messaging service, whose node lookup stops at hidden strings. */
    @Test
    public void clickatellDeliveryReceiptReachesItsService() throws Exception {
        // cliMsgId: notification id and node id; status 004: received by the recipient
        String answer = post("/ClickatellCallback.jsp", "application/x-www-form-urlencoded",
                "apiMsgId=5c2d1e&cliMsgId=1234:7&status=004&timestamp=1700000000&to=447700900123", null);
        assertTrue(answer, answer.startsWith("500 "));
        assertTrue(answer, answer.contains("(ClickatellMessagingServiceImpl.java:162)"));
        // (a second failing use finds the class uninitialised: NoClassDefFoundError)
        assertTrue(answer, answer.contains("(ServiceCallInterceptor.java:35)")
                || answer.contains("Could not initialize class com.mitebex.apex.springinterceptors.ServiceCallInterceptor"));
    }

    /**
     * Jobs 28 and 29: RegisterIntegrationAgent goes through AxisServlet into TelviRoWebServiceImpl, whose
     * constructor stops at the licence registry: its initialize runs the licence DAO's hidden queries.
     */
    @Test
    public void soapCallStopsAtTheLicenceRegistry() throws Exception {
        assertNotNull(new TelviRoWebServiceUtility().getPersonService()); // @Configurable woven and configured
        String answer = soap("TelviRoWebService", "RegisterIntegrationAgent", "<user>agentuser</user>"
                + "<password>secret</password><company>Default</company><name>agent-7</name>"
                + "<heartbeatInterval>60</heartbeatInterval>");
        assertTrue(answer, answer.startsWith("500 ") && answer.contains("<faultstring>Error creating bean with name "
                + "'licenseComponentRegistry'"));
        assertTrue(answer, answer.contains("Invocation of init method failed"));
        assertTrue(answer, answer.contains("SQL []"));
    }

    private static String soap(String service, String operation, String arguments) throws Exception {
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ns=\"http://services.web.apex.mitebex.com\"><soapenv:Body><ns:" + operation + ">"
                + arguments.replace("<", "<ns:").replace("<ns:/", "</ns:") + "</ns:" + operation
                + "></soapenv:Body></soapenv:Envelope>";
        return post("/services/" + service, "text/xml; charset=UTF-8", envelope, "urn:" + operation);
    }

    private static String get(String path) throws Exception {
        return answer((HttpURLConnection) new URL(base + path).openConnection());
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
        return answer(connection);
    }

    private static String answer(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(answer);
        }
        return code + " " + answer.toString(StandardCharsets.UTF_8.name());
    }
}
