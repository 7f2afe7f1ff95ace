/*
 * Sends one changed resource through the resource broker from the node's context, and expects the
 * failure to carry a frame in ResourceDAOImpl. The broker gets a component model with only its
 * type; no node is set.
 */
package com.mitebex.apex.component.broker.resource;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.component.communication.messages.ResourceChangedMessage;
import com.mitebex.apex.model.NodeComponentModelImpl;

import org.junit.Test;

/**
 * Resources: the resource broker from the node's wiring stores a changed resource through the resource
 * service, whose DAO stops in its static initialiser (Class.forName of a hidden name).
 */
public class ResourceBrokerImplTest {

    @Test
    public void aChangedResourceStopsAtTheResourceDAO() throws Exception {
        ResourceBrokerImpl broker = (ResourceBrokerImpl) NodeWiring.context().getBean("resourceBroker");
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setType(ComponentType.RESOURCE_BROKER);
        broker.setNodeComponentModel(model);
        // The message names a phone device engine and carries an empty identifier and a three-byte
        // value. That is enough for the broker to pass it on to the resource service.
        ResourceChangedMessage changed = new ResourceChangedMessage();
        changed.setComponentType(ComponentType.PHONE_DEVICE_ENGINE);
        changed.setResourceIdentifier(new ResourceIdentifier());
        changed.setResourceValue(new byte[] { 1, 2, 3 });
        assertStopsAt("ResourceDAOImpl.java:528", () -> { broker.onResourceChanged(changed); return null; });
    }
}
