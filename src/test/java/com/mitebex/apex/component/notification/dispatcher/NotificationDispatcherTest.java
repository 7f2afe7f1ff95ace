package com.mitebex.apex.component.notification.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.Job;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.NotificationJob;
import com.mitebex.apex.component.RecordingMessageBus;
import com.mitebex.apex.component.WorkRequest;
import com.mitebex.apex.component.communication.messages.DeviceEnginePayloadMessage;
import com.mitebex.apex.component.node.NodeComponentContextImpl;
import com.mitebex.apex.component.node.manager.NodeComponentCreator;
import com.mitebex.apex.component.thread.InternalEventTimer;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.foundation.component.communication.MessageBusComponentDescriptor;
import com.mitebex.foundation.component.communication.RoutingProperty;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Dispatch (job 8): a device engine posts a WorkRequest naming its protocol and free lines; the
 * dispatcher keeps the latest request per engine and, on its process-dispatch timer, has the
 * DispatchHandler build one engine job per free line (while the notification service has work)
 * and post each as a DeviceEnginePayloadMessage. The notification service answers from a queue.
 */
public class NotificationDispatcherTest
{
    private final Queue<Job> work = new LinkedList<Job>();
    private final List<Object> resetNotifications = new ArrayList<Object>();
    private RuntimeException flushFailure;
    private NotificationDispatcher dispatcher;
    private RecordingMessageBus bus;

    @Before
    public void createDispatcher()
    {
        NotificationService service = (NotificationService) Proxy.newProxyInstance(
            NotificationService.class.getClassLoader(), new Class<?>[] { NotificationService.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    String name = method.getName();
                    if (name.equals("createEngineJob")) return work.poll();
                    if (name.equals("flush") && flushFailure != null) throw flushFailure;
                    if (name.equals("resetNotificationDispatch")) return resetNotifications.add(args[0]) ? null : null;
                    if (name.equals("flush") || name.equals("clear")) return null;
                    throw new UnsupportedOperationException(name);
                }
            });
        dispatcher = new NotificationDispatcher();
        bus = RecordingMessageBus.attachTo(dispatcher);
        ((NodeComponentContextImpl) dispatcher.getNodeComponentContext()).setNodeComponentCreator(
            (NodeComponentCreator) Proxy.newProxyInstance(NodeComponentCreator.class.getClassLoader(),
                new Class<?>[] { NodeComponentCreator.class }, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        return null;
                    }
                }));
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setType(ComponentType.NOTIFICATION_DISPATCHER);
        dispatcher.setNodeComponentModel(model);
        DispatchHandler handler = new DispatchHandler();
        handler.setNotificationService(service);
        handler.setNodeComponentContext(dispatcher.getNodeComponentContext());
        dispatcher.setDispatchHandler(handler);
        dispatcher.setNotificationService(service);
        dispatcher.setInternalEventTimer(new InternalEventTimer("NotificationDispatcherTest"));
        dispatcher.setProcessDispatchRequestTimer(new InternalEventTimer("NotificationDispatcherTest-dispatch"));
        dispatcher.setQueryPeriod(3600000L);
        dispatcher.setProcessDispatchRequestsPeriod(20L);
    }

    @After
    public void stopTimers()
    {
        dispatcher.getInternalEventTimer().cancel();
        dispatcher.getProcessDispatchRequestTimer().cancel();
    }

    private static WorkRequest workRequest(long messageBusId, int freeLines)
    {
        WorkRequest request = new WorkRequest(7L, freeLines, MessageProtocol.SNPP);
        MessageBusComponentDescriptor poster = new MessageBusComponentDescriptor();
        poster.setMessageBusId(messageBusId);
        poster.setComponentId(ComponentType.SNPP_DEVICE_ENGINE.springBeanName());
        request.setPoster(poster);
        return request;
    }

    private static Job job(long clusterId, Long... notificationIds)
    {
        NotificationJob job = new NotificationJob();
        job.setClusterId(clusterId);
        for (Long id : notificationIds)
        {
            job.addNotificationID(id);
        }
        return job;
    }

    @Test
    public void workRequestGetsOneEngineJobPerFreeLineWhileWorkLasts()
    {
        Job first = job(3L, 11L);
        Job second = job(4L, 12L, 13L);
        work.addAll(Arrays.asList(first, second));

        dispatcher.receiveWork(workRequest(20L, 3));
        dispatcher.onCheckProcessDispatchRequests();

        List<DeviceEnginePayloadMessage> payloads = bus.posted(DeviceEnginePayloadMessage.class);
        assertEquals(2, payloads.size());
        assertSame(first, payloads.get(0).getJob());
        assertEquals("3", payloads.get(0).getMessageProperties().get(RoutingProperty.CLUSTER_ID));
        assertSame(second, payloads.get(1).getJob());
        assertEquals("4", payloads.get(1).getMessageProperties().get(RoutingProperty.CLUSTER_ID));

        work.add(job(5L, 14L));
        dispatcher.onCheckProcessDispatchRequests();
        assertEquals("a request is served once", 2, bus.posted(DeviceEnginePayloadMessage.class).size());
    }

    @Test
    public void laterRequestOfTheSameEngineReplacesThePendingOne()
    {
        work.addAll(Arrays.asList(job(1L, 1L), job(1L, 2L), job(1L, 3L), job(1L, 4L)));

        dispatcher.receiveWork(workRequest(20L, 3));
        dispatcher.receiveWork(workRequest(20L, 1));
        dispatcher.receiveWork(workRequest(21L, 1));
        dispatcher.onCheckProcessDispatchRequests();

        assertEquals(2, bus.posted(DeviceEnginePayloadMessage.class).size());
    }

    @Test
    public void jobThatCannotBeSentIsHandedBackToTheDatabase()
    {
        work.add(job(1L, 31L, 32L));
        flushFailure = new IllegalStateException("session closed");

        dispatcher.receiveWork(workRequest(20L, 1));
        dispatcher.onCheckProcessDispatchRequests();

        assertTrue(bus.posted(DeviceEnginePayloadMessage.class).isEmpty());
        assertEquals(Arrays.<Object>asList(Arrays.asList(31L, 32L)), resetNotifications);
    }

    @Test
    public void stoppedDispatcherCanBeStartedAgain() throws Exception
    {
        dispatcher.start();
        dispatcher.stop();
        dispatcher.start();
        work.add(job(1L, 41L));

        dispatcher.receiveWork(workRequest(20L, 1));

        long deadline = System.currentTimeMillis() + 10000L;
        while (bus.posted(DeviceEnginePayloadMessage.class).isEmpty() && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(20L);
        }
        assertEquals(1, bus.posted(DeviceEnginePayloadMessage.class).size());
    }
}
