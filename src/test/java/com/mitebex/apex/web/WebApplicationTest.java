package com.mitebex.apex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.web.cocoon.portlet.TelviRoPortlet;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.UnavailableException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Element;

/**
 * The web application through the container: Jetty on 127.0.0.1 serves src/main/webapp from its WEB-INF/web.xml, on the
 * database of -DJDBC_URL with the shipped schema. The start stops, so no page, servlet or SOAP service of
 * it is reached. The portlet runs in a portal on the root context the container built.
 */
public class WebApplicationTest {

    /**
     * Shared by both tests: the server for its port and shutdown, the webapp for its servlet
     * context and availability.
     */
    private static Server server;
    private static WebAppContext webapp;

    @BeforeClass
    public static void startContainer() throws Exception {
        TestDatabase.create();
        // Port 0 lets the system choose a free port; the chosen one is read back from the
        // connector when a request is made.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        webapp = new WebAppContext("src/main/webapp", "/");
        // Parent-first class loading makes the webapp use the test class path's classes, so the
        // casts and bean lookups that cross between test and webapp see the same classes.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        // The null check covers setup that threw before the server was created.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The log4j listener and the root context (ContextLoaderListener) load; PatchDatabaseUpdateContextListener's
     * patch handler then stops at StringUtility's class initialiser (its hidden class name), and the web application
     * stays unavailable: every request is answered 503.
     */
    @Test
    public void webApplicationStartStopsInThePatchRun() throws Exception {
        assertEquals("Log4jContextClassLoaderSelector", System.getProperty("telviro.log4j.repository.selector"));
        assertNotNull(WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext()).getBean("webUIUtility"));
        assertFalse(webapp.isAvailable());
        // The recorded exception is wrapped in a Callable so the same check runs twice, once for
        // each source position the stack is expected to contain.
        Callable<Object> start = () -> {
            throw new IllegalStateException(webapp.getUnavailableException());
        };
        NodeWiring.assertStopsAt("PatchDatabaseUpdateContextListener.java:22", start);
        NodeWiring.assertStopsAt("StringUtility.java:72", start);

        // The real port comes from the first connector, since the server was bound to port 0.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/signOn.do").openConnection();
        assertEquals(503, page.getResponseCode());
    }

    /**
     * The portlet WEB-INF/portlet.xml declares, given the root context in its portlet context as a JSR-168
     * portal gives it. A render request holds a Hibernate session bound to the thread (OpenSessionInViewWrapper)
     * while the Cocoon portlet engine (stand-in) refuses it, and closes and unbinds it after.
     */
    @Test
    public void portletRenderHoldsAHibernateSessionAndReleasesIt() throws Exception {
        // The first portlet element of the descriptor gives both the name and the class, so the
        // test follows what portlet.xml declares instead of naming the class itself.
        Element declared = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/portlet.xml")).getElementsByTagName("portlet").item(0);
        String name = declared.getElementsByTagName("portlet-name").item(0).getTextContent();
        // The declared class must have a no-argument constructor for this reflective creation to
        // work.
        Portlet portlet = (Portlet) Class.forName(declared.getElementsByTagName("portlet-class").item(0).getTextContent())
                .getDeclaredConstructor().newInstance();
        WebApplicationContext root = WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext());
        Object sessionFactory = root.getBean("sessionFactory");
        // Only getAttribute for the root context attribute answers; the singleton map is
        // immutable, so a setAttribute on this context would throw.
        PortletContext context = portal(PortletContext.class,
                Collections.singletonMap(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root), Map.of());
        // A one-element array lets the lambda record a value the test reads after render, since
        // captured locals must be effectively final.
        Object[] heldOnRefusal = new Object[1];
        // Each time the portlet asks for its name, the resource bound to the thread for the
        // session factory is recorded, so the value from the last such call is the one checked
        // after render.
        portlet.init(portal(PortletConfig.class, null, Map.of("getPortletContext", () -> context, "getPortletName", () -> {
            heldOnRefusal[0] = TransactionSynchronizationManager.getResource(sessionFactory);
            return name;
        })));
        // A mutable HashMap backs the request so the portlet can set the request type attribute
        // that is read back below.
        RenderRequest request = portal(RenderRequest.class, new HashMap<>(), Map.of());

        // Every response method answers null; the render is expected to end in
        // UnavailableException.
        assertThrows(UnavailableException.class, () -> portlet.render(request, portal(RenderResponse.class, null, Map.of())));
        assertEquals("render", request.getAttribute(TelviRoPortlet.REQUEST_TYPE));
        // The holder recorded mid-render must hold a now-closed session and no holder may remain
        // bound, so the session was both closed and unbound after render.
        assertFalse(((SessionHolder) heldOnRefusal[0]).getSession().isOpen());
        assertFalse(TransactionSynchronizationManager.hasResource(sessionFactory));
    }

    /** The portal's object of the given type: attributes in the given map, other calls answered by method name. */
    private static <T> T portal(Class<T> type, Map<String, Object> attributes, Map<String, Supplier<Object>> answers) {
        // Calls are answered by method name: getAttribute and setAttribute use the map, anything
        // else the supplier for that name or null. A null map therefore suits only types whose
        // attribute methods are never called, and null answered for a primitive return type makes
        // the proxy throw NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                method.getName().equals("getAttribute") ? attributes.get(args[0])
                : method.getName().equals("setAttribute") ? attributes.put((String) args[0], args[1])
                : answers.getOrDefault(method.getName(), () -> null).get()));
    }
}
