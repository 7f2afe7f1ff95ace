/*
 * Drives the process broker from the node's context through a continuation check and then one
 * inbound event. It expects the event to end with a frame in ProcessManagerFactory. The broker
 * needs its component model, with a node id, before either call.
 */
package com.mitebex.apex.component.broker.process;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.component.communication.messages.InboundEventMessageImpl;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.location.ApplicationServerNodeImpl;

import org.junit.Test;

/**
 * Event processing: the process broker from the node's wiring reads the node's inactive continuations from
 * PostgreSQL; an inbound event needs a process manager for its incident, which the factory fetches by a hidden bean
 * name (ProcessManagerFactory.java:14), so the event stops there.
 */
public class ProcessBrokerImplTest {

    @Test
    public void anInboundEventStopsAtTheProcessManagersHiddenName() throws Exception {
        ProcessBrokerImpl broker = (ProcessBrokerImpl) NodeWiring.context().getBean("processBroker");
        // The model gives the broker its component type and node 1, which the continuation check
        // and the event handling read.
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setType(ComponentType.PROCESS_BROKER);
        ApplicationServerNodeImpl node = new ApplicationServerNodeImpl();
        node.setId(1L);
        model.setNode(node);
        broker.setNodeComponentModel(model);
        // The continuation check has to return normally; any throw here fails the test before the
        // event is sent.
        broker.onContinuationCheckEvent(false);

        // The event carries one incident id and one event id, so that processing goes on to fetch
        // a process manager for that incident.
        InboundEventMessageImpl event = new InboundEventMessageImpl();
        event.setIncidentId("incident-1");
        event.addEventId("1");
        assertStopsAt("ProcessManagerFactory.java:26", () -> { broker.processInboundEvent(event); return null; });
    }
}
