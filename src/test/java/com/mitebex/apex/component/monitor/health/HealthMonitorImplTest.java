package com.mitebex.apex.component.monitor.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.LogLevel;
import com.mitebex.apex.component.LogManager;
import com.mitebex.apex.component.RecordingMessageBus;
import com.mitebex.apex.component.communication.messages.NodeFailureMessage;
import com.mitebex.apex.component.communication.messages.NodeLicensingExceededMessage;
import com.mitebex.apex.component.communication.messages.ShutdownMessage;
import com.mitebex.apex.component.thread.InternalEventTimer;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.location.ApplicationServerNodeImpl;
import com.mitebex.apex.model.location.Node;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Health monitor (job 4): failure messages of the node manager and the components reach
 * HealthMonitorImpl, which formats the administrator text from its user strings, runs the
 * configured program, mails the administrators and raises a notification, throttling repeated
 * alerts of the throttled types. SMTP mail and the notification event are the two outlets
 * recorded here.
 */
public class HealthMonitorImplTest
{
    private static final String NODE_FAILURE_TEXT = "Node {0} reports that node {1} failed";

    private final List<String> mails = new CopyOnWriteArrayList<String>();
    private final List<String> notifications = new CopyOnWriteArrayList<String>();
    private final CountDownLatch firstMail = new CountDownLatch(1);
    private LogLevel logLevel = LogLevel.NORMAL;
    private HealthMonitorImpl monitor;
    private RecordingMessageBus bus;
    private Node node;

    @Before
    public void createMonitor()
    {
        monitor = new HealthMonitorImpl();
        bus = RecordingMessageBus.attachTo(monitor);
        node = node(1L, "node-a");
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setId(11L);
        model.setType(ComponentType.HEALTH_MONITOR);
        model.setNode(node);
        monitor.setNodeComponentModel(model);
        monitor.setInternalEventTimer(new InternalEventTimer("HealthMonitorImplTest"));
        monitor.setUserStrings(new ListResourceBundle()
        {
            protected Object[][] getContents()
            {
                return new Object[][] {
                    { HealthNotificationType.NODE_FAILURE.toString(), NODE_FAILURE_TEXT },
                    { HealthNotificationType.COMPONENT_MISCONFIGURED.toString(), "Component on {0} misconfigured: {1}" },
                    { HealthNotificationType.UNHANDLED_EXCEPTION.toString(), "Unhandled exception on {0}: {1}" },
                    { HealthNotificationType.ACTIVE_NODE_LICENSING_EXCEEDED.toString(), "Licensed nodes exceeded by {0}: {1}" } };
            }
        });
        ProgramExecutorImpl programExecutor = new ProgramExecutorImpl();
        programExecutor.setNodeComponentContext(monitor.getNodeComponentContext());
        monitor.setProgramExecutor(programExecutor);
        monitor.setEmailGenerator(new EmailGenerator()
        {
            public boolean sendMail(String content, String subject)
            {
                return sendMail(content);
            }

            public boolean sendMail(String content)
            {
                mails.add(content);
                firstMail.countDown();
                return true;
            }
        });
        monitor.setNotificationGenerator(new NotificationGenerator()
        {
            public void generateNotification(String message)
            {
                notifications.add(message);
            }
        });
        monitor.setLogManager((LogManager) Proxy.newProxyInstance(LogManager.class.getClassLoader(),
            new Class<?>[] { LogManager.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    return method.getName().equals("getLogLevel") ? logLevel : null;
                }
            }));
    }

    @After
    public void stopTimer()
    {
        monitor.getInternalEventTimer().cancel();
    }

    private static Node node(long id, String name)
    {
        ApplicationServerNodeImpl node = new ApplicationServerNodeImpl();
        node.setId(id);
        node.setName(name);
        node.setHostIP("localhost");
        return node;
    }

    @Test
    public void nodeFailureIsMailedAndRaisedAsNotification() throws Exception
    {
        monitor.receiveSystemHealthMessage(new NodeFailureMessage(node(2L, "node-b")));

        assertTrue("no mail was sent", firstMail.await(10, TimeUnit.SECONDS));
        String expected = MessageFormat.format(NODE_FAILURE_TEXT, node.getDescription(), "node-b(localhost)");
        assertEquals(expected, mails.get(0));
        assertEquals(expected, notifications.get(0));
    }

    @Test
    public void throttledAlertIsSentOncePerIntervalOthersEveryTime()
    {
        monitor.onSystemHealthEvent(HealthNotificationType.COMPONENT_MISCONFIGURED, "tap engine");
        monitor.onSystemHealthEvent(HealthNotificationType.COMPONENT_MISCONFIGURED, "tap engine");
        assertEquals(1, mails.size());

        monitor.onSystemHealthEvent(HealthNotificationType.NODE_FAILURE, "node-b");
        monitor.onSystemHealthEvent(HealthNotificationType.NODE_FAILURE, "node-b");
        assertEquals(3, mails.size());
        assertEquals(3, notifications.size());
    }

    @Test
    public void detailedOnlyAlertNeedsDetailedLogLevel()
    {
        monitor.exceptionThrown(new IllegalStateException("queue closed"));
        assertTrue(mails.isEmpty());

        logLevel = LogLevel.DETAILED;
        monitor.exceptionThrown(new IllegalStateException("queue closed"));
        assertEquals(1, mails.size());
    }

    @Test
    public void exceededNodeLicenceShutsTheNodeDown()
    {
        monitor.onSystemHealthEvent(HealthNotificationType.ACTIVE_NODE_LICENSING_EXCEEDED,
            new NodeLicensingExceededMessage(node).getAmplifyingInfo());

        assertEquals(1, bus.posted(ShutdownMessage.class).size());
        assertEquals(1, mails.size());
    }
}
