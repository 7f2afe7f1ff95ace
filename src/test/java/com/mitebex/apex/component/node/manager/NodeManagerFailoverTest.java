package com.mitebex.apex.component.node.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.RecordingMessageBus;
import com.mitebex.apex.component.communication.messages.NodeFailureMessage;
import com.mitebex.apex.component.communication.messages.NodeRecoveryMessage;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.location.ApplicationServerNodeImpl;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.NodeImpl;
import com.mitebex.apex.model.location.NotificationServerNodeImpl;
import com.mitebex.apex.services.view.NodeService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Node supervision (job 3): on its failover timer the node manager of an application node asks
 * the node service which peers missed their keep-alive (the service fails them over), posts a
 * NodeFailureMessage for each newly failed node, remembers the nodes still failed and posts a
 * NodeRecoveryMessage once a remembered node is no longer failed. The node service (database)
 * answers from lists here.
 */
public class NodeManagerFailoverTest
{
    private List<Node> missedKeepAlive = new ArrayList<Node>();
    private List<Node> stillFailed = new ArrayList<Node>();
    private int failoverQueries;

    private NodeService nodeService()
    {
        return (NodeService) Proxy.newProxyInstance(NodeService.class.getClassLoader(),
            new Class<?>[] { NodeService.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (method.getName().equals("failoverIfNecessary"))
                    {
                        failoverQueries++;
                        return new ArrayList<Node>(missedKeepAlive);
                    }
                    if (method.getName().equals("getFailedNodes"))
                    {
                        return new ArrayList<Node>(stillFailed);
                    }
                    throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    private static Node node(NodeImpl node, long id, String name)
    {
        node.setId(id);
        node.setName(name);
        node.setLastAlive(new Timestamp(System.currentTimeMillis() - 600000L));
        return node;
    }

    private NodeManager nodeManager(Node self, RecordingMessageBus[] bus)
    {
        NodeManager manager = new NodeManager();
        bus[0] = RecordingMessageBus.attachTo(manager);
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setType(ComponentType.NODE_MANAGER);
        model.setNode(self);
        manager.setNodeComponentModel(model);
        manager.setNodeModel(self);
        manager.setNodeService(nodeService());
        return manager;
    }

    @Test
    public void failedPeerIsReportedOnceAndItsRecoveryOnce()
    {
        RecordingMessageBus[] bus = new RecordingMessageBus[1];
        NodeManager manager = nodeManager(node(new ApplicationServerNodeImpl(), 1L, "app"), bus);

        missedKeepAlive = Collections.singletonList(node(new NotificationServerNodeImpl(), 1000L, "ns-1"));
        stillFailed = Collections.singletonList(node(new NotificationServerNodeImpl(), 1000L, "ns-1"));
        manager.onFailoverCheckEvent();

        missedKeepAlive = Collections.emptyList();
        stillFailed = Arrays.asList(node(new NotificationServerNodeImpl(), 1000L, "ns-1"));
        manager.onFailoverCheckEvent();
        assertEquals(1, bus[0].posted(NodeFailureMessage.class).size());
        assertTrue(bus[0].posted(NodeRecoveryMessage.class).isEmpty());

        stillFailed = Collections.emptyList();
        manager.onFailoverCheckEvent();
        manager.onFailoverCheckEvent();
        assertEquals(1, bus[0].posted(NodeRecoveryMessage.class).size());
        assertEquals(2, bus[0].posted.size());
    }

    @Test
    public void notificationServerLeavesFailoverToTheApplicationNodes()
    {
        RecordingMessageBus[] bus = new RecordingMessageBus[1];
        NodeManager manager = nodeManager(node(new NotificationServerNodeImpl(), 2L, "ns-2"), bus);
        missedKeepAlive = Collections.singletonList(node(new NotificationServerNodeImpl(), 1000L, "ns-1"));

        manager.onFailoverCheckEvent();

        assertEquals(0, failoverQueries);
        assertTrue(bus[0].posted.isEmpty());
    }
}
