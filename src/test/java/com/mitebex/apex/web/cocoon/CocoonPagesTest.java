package com.mitebex.apex.web.cocoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 22 and 23 through the container (Jetty on 127.0.0.1 from src/main/webapp's web.xml, database of -DJDBC_URL with
 * the shipped schema):
 * the filters, CocoonServlet with WEB-INF/cocoon.xconf, sitemap.xmap, GoverningAction, the flowscript, the view and
 * PermissionTransformer.
 */
public class CocoonPagesTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void startContainer() throws Exception {
        TestDatabase.create();
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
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

    /**
     * The sign-on page: GoverningAction finds it in the actionRegistry (ExcludePermissionCheckAction), the flowscript
     * function signOn shows the filter's error message, and the menu keeps no page the anonymous user may not see.
     */
    @Test
    public void signOnPageComesFromTheSitemapAndFlowscript() throws Exception {
        HttpURLConnection page = request("/signOn.do", "username=&password=");
        String answer = read(page);
        assertEquals(answer, 200, page.getResponseCode());
        assertTrue(answer, answer.contains("name=\"signOn\">"));
        assertTrue(answer, answer.contains("<result name=\"errorMessage\">Invalid Username/Password. Please try again.</result>"));
        assertTrue(answer, answer.contains("<item id=\"index\" href=\"MyProfile/index/index.do\"/>"));
        assertFalse(answer, answer.contains("permission"));
        assertNull(page.getHeaderField("Set-Cookie"));
    }

    /**
     * The companies page and its form (COMPANY rule): without a signed-on user the filter sends the request to sign
     * out, where the licence registry's first use stops at its hidden query (LicenseDAOImpl.java:40, run at :80);
     * sign-on itself stops in the authentication service's licence advice (WebApplicationTest), so no user reaches
     * the page, its action or its form's rule.
     */
    @Test
    public void companiesPageGoesToSignOutWhichStopsAtTheLicenceRegistry() throws Exception {
        HttpURLConnection companies = request("/Admin/Companies/Companies.do", "companyId=1&name=Acme");
        assertEquals(302, companies.getResponseCode());
        assertEquals(base + "/signOut.do", companies.getHeaderField("Location"));

        HttpURLConnection signOut = request("/signOut.do", "");
        String answer = read(signOut);
        assertEquals(answer, 500, signOut.getResponseCode());
        assertTrue(answer, answer.contains("LicenseDAOImpl.getLicenseIdentificationChecksum(LicenseDAOImpl.java:80)"));
        assertTrue(answer, answer.contains("SQL []"));
    }

    private static HttpURLConnection request(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(answer);
        }
        return answer.toString(StandardCharsets.UTF_8.name());
    }
}
