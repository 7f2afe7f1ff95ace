package com.mitebex.apex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.NodeWiring;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Jobs 20 to 29 through the container: Jetty on 127.0.0.1 serves src/main/webapp from its WEB-INF/web.xml, on the
 * database of -DJDBC_URL with the shipped schema. The start stops (job 20), so no page, servlet or SOAP service of
 * jobs 21 to 29 is reached.
 */
public class WebApplicationTest {

    private static Server server;

    @AfterClass
    public static void stopContainer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Job 20: the log4j listener and the root context (ContextLoaderListener) load; PatchDatabaseUpdateContextListener's
     * patch handler then stops at StringUtility's class initialiser (its hidden class name), and the web application
     * stays unavailable: every request is answered 503.
     */
    @Test
    public void webApplicationStartStopsInThePatchRun() throws Exception {
        TestDatabase.create();
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();

        assertEquals("Log4jContextClassLoaderSelector", System.getProperty("telviro.log4j.repository.selector"));
        assertNotNull(WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext()).getBean("webUIUtility"));
        assertFalse(webapp.isAvailable());
        Callable<Object> start = () -> {
            throw new IllegalStateException(webapp.getUnavailableException());
        };
        NodeWiring.assertStopsAt("PatchDatabaseUpdateContextListener.java:22", start);
        NodeWiring.assertStopsAt("StringUtility.java:72", start);

        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/signOn.do").openConnection();
        assertEquals(503, page.getResponseCode());
    }
}
