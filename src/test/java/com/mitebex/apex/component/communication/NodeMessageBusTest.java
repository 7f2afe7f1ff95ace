/*
 * Takes the message bus that the node manager's context holds and starts it. The test expects the
 * start to stop at the node service's interceptor before any broker or worker pool comes up.
 */
package com.mitebex.apex.component.communication;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;

import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.component.node.NodeComponentImpl;

import org.junit.Test;

/**
 * The node's message bus (NodeManager.start: start the message bus) from the node's wiring: before its
 * broker and worker pools start, it reads its node's broker URL through the node service, whose service-call
 * interceptor stops in its static initialiser.
 */
public class NodeMessageBusTest {

    @Test
    public void theBusStartStopsAtTheNodeServicesInterceptor() throws Exception {
        NodeComponentImpl nodeManager = (NodeComponentImpl) NodeWiring.context().getBean("nodeManager");
        NodeMessageBusImpl bus = (NodeMessageBusImpl) nodeManager.getNodeComponentContext().getMessageBus();
        // The node id has to be set before start, because start looks up this node's broker URL by
        // that id.
        bus.setNodeId(1L);
        assertStopsAt("ServiceCallInterceptor.java:35", () -> { bus.start(); return null; });
    }
}
