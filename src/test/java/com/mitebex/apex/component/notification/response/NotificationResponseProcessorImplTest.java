package com.mitebex.apex.component.notification.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.RecordingMessageBus;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContextImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationLockManager;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Notification responses (job 9): a device engine's ProcessNotificationResponseMessage reaches
 * NotificationResponseProcessorImpl, which audits delivery failures and hands the status to the
 * notification event context as an event on the target notification. The notification service,
 * the audit service and the notification (a plain Notification: live notifications cannot load,
 * NotificationState stops at its hidden strings) answer from the test. A response that carries
 * a message text stops at the hidden name of the interaction variable it is stored under
 * (CONSTANTS[1]: "Empty script variable name"), so the responses here carry none.
 */
public class NotificationResponseProcessorImplTest
{
    private final Map<Long, Notification> notifications = new HashMap<Long, Notification>();
    private final List<NotificationEvent> processed = new ArrayList<NotificationEvent>();
    private final List<Object> audits = new ArrayList<Object>();
    private NotificationResponseProcessorImpl processor;

    private static Object proxy(Class<?> type, InvocationHandler handler)
    {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    @Before
    public void createProcessor()
    {
        NotificationService service = (NotificationService) proxy(NotificationService.class, new InvocationHandler()
        {
            public Object invoke(Object p, Method method, Object[] args)
            {
                String name = method.getName();
                if (name.equals("getNotification")) return notifications.get(args[0]);
                if (name.equals("processNotificationEvent")) return processed.add((NotificationEvent) args[0]);
                if (name.equals("flush")) return null;
                throw new UnsupportedOperationException(name);
            }
        });
        final Event event = (Event) proxy(Event.class, new InvocationHandler()
        {
            public Object invoke(Object p, Method method, Object[] args)
            {
                if (method.getName().equals("isTerminated")) return false;
                throw new UnsupportedOperationException(method.getName());
            }
        });
        notifications.put(500L, (Notification) proxy(Notification.class, new InvocationHandler()
        {
            public Object invoke(Object p, Method method, Object[] args)
            {
                String name = method.getName();
                if (name.equals("getId")) return 500L;
                if (name.equals("getEventId")) return 42L;
                if (name.equals("getEvent")) return event;
                if (name.equals("getCategory")) return NotificationCategory.GROUP;
                if (name.startsWith("is")) return false;
                if (name.equals("hashCode")) return 500;
                if (name.equals("equals")) return p == args[0];
                throw new UnsupportedOperationException(name);
            }
        }));

        processor = new NotificationResponseProcessorImpl();
        RecordingMessageBus.attachTo(processor);
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setType(ComponentType.NOTIFICATION_RSP_PROCESSOR);
        processor.setNodeComponentModel(model);
        NotificationEventContextImpl context = new NotificationEventContextImpl();
        context.setNotificationService(service);
        processor.setContext(context);
        processor.setNotificationService(service);
        processor.setNotificationLockManager(new NotificationLockManager());
        processor.setAuditService((AuditService) proxy(AuditService.class, new InvocationHandler()
        {
            public Object invoke(Object p, Method method, Object[] args)
            {
                if (method.getName().equals("saveOrUpdateAuditEvent")) return audits.add(args[0]) ? null : null;
                throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    private static ProcessNotificationResponseMessage response(long notificationId, NotificationEventStatus status)
    {
        ProcessNotificationResponseMessage response = new ProcessNotificationResponseMessage();
        response.setTargetNotificationId(notificationId);
        response.setStatus(status);
        response.setSerialNumber(-1);
        return response;
    }

    @Test
    public void deliveryFailureIsAuditedAndProcessedOnTheNotification()
    {
        processor.update(response(500L, NotificationEventStatus.DELIVERY_FAILURE));

        assertEquals(1, audits.size());
        NotificationAuditEvent audit = (NotificationAuditEvent) audits.get(0);
        assertEquals(TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_ERROR, audit.getApAuditEventType());
        assertEquals(500L, audit.getNotificationId());
        assertEquals(1, processed.size());
        assertSame(notifications.get(500L), processed.get(0).getTargetNotification());
        assertEquals(NotificationEventStatus.DELIVERY_FAILURE, processed.get(0).getStatus());
    }

    @Test
    public void connectionFailureIsProcessedWithoutDeliveryAudit()
    {
        processor.update(response(500L, NotificationEventStatus.CONNECTION_FAILURE));

        assertTrue(audits.isEmpty());
        assertEquals(NotificationEventStatus.CONNECTION_FAILURE, processed.get(0).getStatus());
    }

    @Test
    public void responseForAnUnknownNotificationIsDropped()
    {
        processor.update(response(501L, NotificationEventStatus.DELIVERY_FAILURE));

        assertTrue(processed.isEmpty());
        assertTrue(audits.isEmpty());
    }
}
