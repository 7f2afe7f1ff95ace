/*
 * Runs the health monitor from the node's context through its two checks and one alert. Each call
 * is expected to stop at its own frame. The checks run before any component model is set. The
 * alert needs a model and a mail configuration first, so those are applied in between.
 */
package com.mitebex.apex.component.monitor.health;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.location.ApplicationServerNodeImpl;

import org.junit.Test;

/**
 * Health monitoring: the health monitor from the node's wiring checks the database through its database
 * connection monitor, whose static initialiser stops at a hidden class name (DatabaseConnectionMonitorImpl.java:183);
 * its service provider check stops at the providers' hidden query; an alert stops at the e-mail generator's static
 * initialiser (EmailGeneratorImpl.java:381), before any mail host is reached.
 */
public class HealthMonitorImplTest {

    @Test
    public void checksAndAlertsGoAsFarAsTheCodeGoes() throws Exception {
        HealthMonitorImpl monitor = (HealthMonitorImpl) NodeWiring.context().getBean("healthMonitor");
        // The database connectivity check is expected to fail while loading the connection
        // monitor's class, not while querying.
        assertStopsAt("DatabaseConnectionMonitorImpl.java:183", () -> { monitor.onCheckDatabaseConnectivityEvent(); return null; });
        // The service provider check reaches the providers' DAO and stops inside its query method.
        assertStopsAt("ServiceProviderDAOImpl.java:328", () -> { monitor.performServiceProviderHealthCheck(); return null; });
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setType(ComponentType.HEALTH_MONITOR);
        // The node has no id; the alert path under test does not get as far as using one.
        model.setNode(new ApplicationServerNodeImpl());
        monitor.setNodeComponentModel(model);
        Configuration configuration = new Configuration();
        // Mail host, recipient and notification target are set before the event, so that the alert
        // reaches the e-mail generator rather than stopping for lack of configuration.
        put(configuration, ConfigurationParameterKey.HM_MAIL_HOST, "127.0.0.1");
        put(configuration, ConfigurationParameterKey.HM_MAIL_RECIPIENT, "admin@localhost");
        put(configuration, ConfigurationParameterKey.HM_NOTIFICATION_TARGET, "admin");
        monitor.updateConfiguration(configuration);
        // A node failure for "node-b" is the event that makes the monitor build an alert mail.
        assertStopsAt("EmailGeneratorImpl.java:381", () -> { monitor.onSystemHealthEvent(HealthNotificationType.NODE_FAILURE, "node-b"); return null; });
    }

    /**
     * Each configuration entry stores its key twice, as the map key and inside the parameter.
     */
    private static void put(Configuration configuration, ConfigurationParameterKey key, String value) {
        configuration.put(key, new ConfigurationParameter(key, value));
    }
}
