/*
 * Drives the node manager from the node's context through start, failover and keep-alive. Each
 * step must either return normally or stop at its expected frame. The node model set before each
 * call decides which path runs: a notification server node skips failover, while an application
 * node goes through the node service.
 */
package com.mitebex.apex.component.node.manager;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;
import static org.junit.Assert.assertEquals;

import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.model.location.ApplicationServerNodeImpl;
import com.mitebex.apex.model.location.NotificationServerNodeImpl;

import org.junit.Test;

/**
 * Node supervision: the node manager from the node's wiring (NodeBeanFactory, PostgreSQL). Its start stops
 * at the bootstrap cipher; its keep-alive at the licence advice of the node service it keeps itself alive through;
 * its failover check, on an application node, at the service-call interceptor of the node service. A notification
 * server leaves failover to the application nodes.
 */
public class NodeManagerTest {

    @Test
    public void supervisionStepsGoAsFarAsTheirServices() throws Exception {
        NodeManager manager = (NodeManager) NodeWiring.context().getBean("nodeManager");
        assertStopsAt("UniversalTripleDES.java:115", () -> { manager.start(); return null; });
        // Although start threw, the node status already reads STARTED.
        assertEquals(ActivityStatus.STARTED, manager.getNodeStatus(null));

        manager.setNodeModel(new NotificationServerNodeImpl());
        // With a notification server node the failover check must return without throwing, so it
        // makes no node service call.
        manager.onFailoverCheckEvent();

        ApplicationServerNodeImpl node = new ApplicationServerNodeImpl();
        node.setName("app");
        manager.setNodeModel(node);
        // Keep-alive and failover both run against the application node "app", and each is
        // expected to stop at a different interceptor of the node service.
        assertStopsAt("NodeServiceLicenseInterceptor.java:96", () -> { manager.onKeepAliveEvent(); return null; });
        assertStopsAt("ServiceCallInterceptor.java:35", () -> { manager.onFailoverCheckEvent(); return null; });
    }
}
