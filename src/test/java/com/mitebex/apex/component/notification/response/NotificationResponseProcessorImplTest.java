/*
 * Passes one notification response to the response processor from the node's context. The test
 * expects the look-up of its notification to stop at the notification service's organisation DAO.
 */
package com.mitebex.apex.component.notification.response;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;

import org.junit.Test;

/**
 * Notification responses: the response processor from the node's wiring looks the response's notification
 * up through the notification service, which stops at its organisation DAO's static initialiser.
 */
public class NotificationResponseProcessorImplTest {

    @Test
    public void aResponseStopsAtTheNotificationServicesOrganizationDAO() throws Exception {
        NotificationResponseProcessorImpl processor = (NotificationResponseProcessorImpl) NodeWiring.context().getBean("notificationResponseProcessor");
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setType(ComponentType.NOTIFICATION_RSP_PROCESSOR);
        // The model carries only the component type; no node is set.
        processor.setNodeComponentModel(model);
        ProcessNotificationResponseMessage response = new ProcessNotificationResponseMessage();
        // The response targets notification 500 with a delivery failure status, so update has to
        // look up that notification first.
        response.setTargetNotificationId(500L);
        response.setStatus(NotificationEventStatus.DELIVERY_FAILURE);
        assertStopsAt("OrganizationDAOImpl.java:84", () -> { processor.update(response); return null; });
    }
}
