package com.mitebex.apex.component.monitor.health;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;

import com.mitebex.apex.component.NodeWiring;

import org.junit.Test;

/**
 * Health monitoring (job 4): the health monitor from the node's wiring checks the database through its database
 * connection monitor, whose static initialiser stops at a hidden class name (DatabaseConnectionMonitorImpl.java:183).
 */
public class HealthMonitorImplTest {

    @Test
    public void theDatabaseCheckStopsAtTheDatabaseMonitor() throws Exception {
        HealthMonitorImpl monitor = (HealthMonitorImpl) NodeWiring.context().getBean("healthMonitor");
        assertStopsAt("DatabaseConnectionMonitorImpl.java:183", () -> { monitor.onCheckDatabaseConnectivityEvent(); return null; });
    }
}
