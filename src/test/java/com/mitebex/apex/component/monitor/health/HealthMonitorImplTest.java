package com.mitebex.apex.component.monitor.health;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.location.ApplicationServerNodeImpl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * Health monitoring (job 4): the health monitor from the node's wiring checks the database (PostgreSQL); its service
 * provider check stops at the providers' hidden query; an alert with mail configured to an SMTP stand-in never
 * reaches it (the mail transport's name is hidden, EmailGeneratorImpl.java:331) and its notification stops at the
 * event class's static initialiser.
 */
public class HealthMonitorImplTest {

    @Test
    public void checksAndAlertsGoAsFarAsTheCodeGoes() throws Exception {
        HealthMonitorImpl monitor = (HealthMonitorImpl) NodeWiring.context().getBean("healthMonitor");
        monitor.onCheckDatabaseConnectivityEvent();
        assertTrue(monitor.isDatabaseConnected());
        assertStopsAt("ServiceProviderDAOImpl.java:328", () -> { monitor.performServiceProviderHealthCheck(); return null; });

        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            NodeComponentModelImpl model = new NodeComponentModelImpl();
            model.setType(ComponentType.HEALTH_MONITOR);
            model.setNode(new ApplicationServerNodeImpl());
            monitor.setNodeComponentModel(model);
            Configuration configuration = new Configuration();
            put(configuration, ConfigurationParameterKey.HM_MAIL_HOST, "127.0.0.1");
            put(configuration, ConfigurationParameterKey.HM_MAIL_PORT, String.valueOf(smtp.getLocalPort()));
            put(configuration, ConfigurationParameterKey.HM_MAIL_RECIPIENT, "admin@localhost");
            put(configuration, ConfigurationParameterKey.HM_NOTIFICATION_TARGET, "admin");
            monitor.updateConfiguration(configuration);

            assertStopsAt("EventImpl.java:567", () -> { monitor.onSystemHealthEvent(HealthNotificationType.NODE_FAILURE, "node-b"); return null; });
            assertFalse(monitor.getEmailGenerator().sendMail("node-b failed"));
            smtp.setSoTimeout(500);
            try {
                smtp.accept().close();
                fail("the alert reached the SMTP host");
            } catch (SocketTimeoutException expected) {
                // no connection
            }
        }
    }

    private static void put(Configuration configuration, ConfigurationParameterKey key, String value) {
        configuration.put(key, new ConfigurationParameter(key, value));
    }
}
