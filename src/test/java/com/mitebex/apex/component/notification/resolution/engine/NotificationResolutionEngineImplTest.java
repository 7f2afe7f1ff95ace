/*
 * Submits a delink message to the notification resolution engine from the node's context. The test
 * expects the failure to end in the organisation DAO that the notification service uses.
 */
package com.mitebex.apex.component.notification.resolution.engine;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.component.communication.messages.DelinkNotificationsMessage;
import com.mitebex.apex.model.NodeComponentModelImpl;

import java.util.Arrays;

import org.junit.Test;

/**
 * Notification resolution: the engine from the node's wiring hands a message to its process event handler,
 * whose first look-up goes to the notification service; that service takes the organisation DAO, whose static
 * initialiser stops at a hidden string.
 */
public class NotificationResolutionEngineImplTest {

    @Test
    public void aDelinkStopsAtTheNotificationServicesOrganizationDAO() throws Exception {
        NotificationResolutionEngineImpl engine = (NotificationResolutionEngineImpl) NodeWiring.context().getBean("notificationResolutionEngine");
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setType(ComponentType.NOTIFICATION_RESOLUTION_ENGINE);
        // The model carries only the component type; no node is set.
        engine.setNodeComponentModel(model);
        DelinkNotificationsMessage delink = new DelinkNotificationsMessage();
        // One notification id, 100, is enough for the handler to start its look-up.
        delink.setNotificationIds(Arrays.asList(100L));
        assertStopsAt("OrganizationDAOImpl.java:84", () -> { engine.submit(delink); return null; });
    }
}
