/*
 * Asks the node's context for the hub bean and expects its creation to fail in the router's
 * message transformer.
 */
package com.mitebex.apex.component.hub;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;

import com.mitebex.apex.component.NodeWiring;

import org.junit.Test;

/**
 * Events from integration agents: the hub from the node's wiring stops before it listens, in the static
 * initialiser of its router's message transformer.
 */
public class HubImplTest {

    @Test
    public void theHubStopsAtItsRoutersMessageTransformer() throws Exception {
        // The failure comes from getBean itself, so no hub instance is ever returned to the test.
        assertStopsAt("MessageTransformer.java:33", () -> NodeWiring.context().getBean("hub"));
    }
}
