package com.mitebex.apex.component.notification.resolution.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.RecordingMessageBus;
import com.mitebex.apex.component.communication.messages.DelinkNotificationsMessage;
import com.mitebex.apex.component.communication.messages.DeliverNotificationsMessage;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContextImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.services.node.NotificationService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Notification resolution (job 7): the engine takes the notification messages, its
 * NotificationProcessEventHandlerImpl turns them into notification events and
 * NotificationEventContextImpl has the notification service process each event now, or stores
 * it while its target date lies ahead. The notification service (database and the model's
 * resolution of groups, teams and devices) answers from the test and records what it is asked.
 * The job stops in the model: source, recipient and device notifications cannot load (the static
 * initialiser of NotificationState stops at its hidden strings), so GenerateNotificationsMessage
 * (publishing a source notification) is not run here; the notifications below are plain
 * Notification stand-ins.
 */
public class NotificationResolutionEngineImplTest
{
    private final Map<Long, Notification> notifications = new HashMap<Long, Notification>();
    private final List<NotificationEvent> processed = new ArrayList<NotificationEvent>();
    private final List<NotificationEvent> stored = new ArrayList<NotificationEvent>();
    private final List<Object> delinkedParents = new ArrayList<Object>();
    private final List<Long> terminated = new ArrayList<Long>();
    private boolean eventTerminated;
    private Event event;
    private NotificationResolutionEngineImpl engine;

    @Before
    public void createEngine()
    {
        NotificationService service = (NotificationService) Proxy.newProxyInstance(
            NotificationService.class.getClassLoader(), new Class<?>[] { NotificationService.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    String name = method.getName();
                    if (name.equals("getNotification")) return notifications.get(args[0]);
                    if (name.equals("processNotificationEvent")) return processed.add((NotificationEvent) args[0]);
                    if (name.equals("saveOrUpdateNotificationEvent")) return stored.add((NotificationEvent) args[0]) ? null : null;
                    if (name.equals("processParentForDelink")) return delinkedParents.add(args[0]);
                    throw new UnsupportedOperationException(name);
                }
            });
        event = (Event) Proxy.newProxyInstance(Event.class.getClassLoader(), new Class<?>[] { Event.class },
            new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (method.getName().equals("isTerminated")) return eventTerminated;
                    if (method.getName().equals("getId")) return 42L;
                    throw new UnsupportedOperationException(method.getName());
                }
            });

        engine = new NotificationResolutionEngineImpl();
        RecordingMessageBus.attachTo(engine);
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setType(ComponentType.NOTIFICATION_RESOLUTION_ENGINE);
        engine.setNodeComponentModel(model);
        NotificationEventContextImpl context = new NotificationEventContextImpl();
        context.setNotificationService(service);
        context.setNodeComponentContext(engine.getNodeComponentContext());
        NotificationProcessEventHandlerImpl handler = new NotificationProcessEventHandlerImpl();
        handler.setNotificationService(service);
        handler.setNotificationEventContext(context);
        handler.setNodeComponentContext(engine.getNodeComponentContext());
        engine.setNotificationProcessEventHandler(handler);
    }

    /** A notification of the given category whose event is the test's event. */
    private Notification notification(final long id, final NotificationCategory category, final boolean completed)
    {
        Notification notification = (Notification) Proxy.newProxyInstance(Notification.class.getClassLoader(),
            new Class<?>[] { Notification.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    String name = method.getName();
                    if (name.equals("getId")) return id;
                    if (name.equals("getEventId")) return 42L;
                    if (name.equals("getEvent")) return event;
                    if (name.equals("getCategory")) return category;
                    if (name.equals("isCompleted")) return completed;
                    if (name.equals("isTerminated")) return terminated.contains(id);
                    if (name.equals("terminate")) return terminated.add(id) ? null : null;
                    if (name.equals("equals")) return proxy == args[0];
                    if (name.equals("hashCode")) return (int) id;
                    if (name.equals("toString")) return category + " notification " + id;
                    throw new UnsupportedOperationException(name);
                }
            });
        notifications.put(id, notification);
        return notification;
    }

    private static DelinkNotificationsMessage delink(Long... ids)
    {
        DelinkNotificationsMessage delink = new DelinkNotificationsMessage();
        delink.setNotificationIds(Arrays.asList(ids));
        return delink;
    }

    private static DeliverNotificationsMessage delivered(Date targetDate, Long... ids)
    {
        DeliverNotificationsMessage delivered = new DeliverNotificationsMessage();
        delivered.setNotificationIds(Arrays.asList(ids));
        delivered.setTargetDate(targetDate);
        return delivered;
    }

    @Test
    public void delinkProcessesOpenNotificationsAndReleasesTheirParents()
    {
        Notification source = notification(100L, NotificationCategory.SOURCE, false);
        notification(201L, NotificationCategory.DEVICE, true);
        Notification device = notification(202L, NotificationCategory.DEVICE, false);

        engine.submit(delink(100L, 200L, 201L, 202L));

        assertEquals(2, processed.size());
        assertSame(source, processed.get(0).getTargetNotification());
        assertSame(device, processed.get(1).getTargetNotification());
        for (NotificationEvent delinked : processed)
        {
            assertEquals(NotificationEventStatus.DELINKED, delinked.getStatus());
        }
        assertEquals("only the recipient side releases its parent", Arrays.<Object>asList(202L), delinkedParents);
    }

    @Test
    public void afterTheEventEndsDeliveriesTerminateTheirNotificationButDelinksStillRun()
    {
        notification(301L, NotificationCategory.DEVICE, false);
        notification(302L, NotificationCategory.DEVICE, false);
        eventTerminated = true;

        engine.submit(delivered(new Date(), 301L));
        engine.submit(delink(302L));

        assertEquals(Arrays.asList(301L), terminated);
        assertEquals(1, processed.size());
        assertEquals(302L, processed.get(0).getTargetNotification().getId());
    }

    @Test
    public void eventForALaterTimeIsStoredUntilThen()
    {
        notification(401L, NotificationCategory.DEVICE, false);

        engine.submit(delivered(new Date(System.currentTimeMillis() + 600000L), 401L));

        assertTrue(processed.isEmpty());
        assertEquals(1, stored.size());
        assertEquals(NotificationEventStatus.DELIVERED, stored.get(0).getStatus());
    }
}
