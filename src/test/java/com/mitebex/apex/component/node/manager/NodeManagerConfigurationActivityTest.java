package com.mitebex.apex.component.node.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.RecordingMessageBus;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.location.ApplicationServerNodeImpl;
import com.mitebex.apex.services.view.NodeService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.StaticApplicationContext;

/**
 * Node supervision (job 3): on the check-configuration-activity timer the node manager reloads
 * its node from the database, drops the runtime components no longer listed (stops their
 * message processing, deregisters them from the configurator) and adds the new ones: it takes
 * the component bean named by the component type, starts its message processing, registers it
 * for configuration activity and starts it. The database node and the configurator answer from
 * the test; the components come from the node's Spring context (NodeBeanFactory).
 */
public class NodeManagerConfigurationActivityTest
{
    /** A hosted component that records its life cycle. */
    public static class HostedComponent extends NodeComponentImpl
    {
        int starts;
        Configuration configuration;

        public void start()
        {
            starts++;
        }

        public void stop()
        {
        }

        public void updateConfiguration(Configuration configuration)
        {
            this.configuration = configuration;
        }
    }

    private final HostedComponent serviceBroker = new HostedComponent();
    private final HostedComponent resourceBroker = new HostedComponent();
    private final ApplicationServerNodeImpl storedNode = new ApplicationServerNodeImpl();
    private final List<Object> registered = new ArrayList<Object>();
    private RecordingMessageBus bus;
    private NodeManager manager;

    @Before
    public void createNodeManager() throws Exception
    {
        StaticApplicationContext beans = new StaticApplicationContext();
        beans.getBeanFactory().registerSingleton(ComponentType.SERVICE_BROKER.springBeanName(), serviceBroker);
        beans.getBeanFactory().registerSingleton(ComponentType.RESOURCE_BROKER.springBeanName(), resourceBroker);
        setNodeBeans(beans);
        RecordingMessageBus.attachTo(serviceBroker);
        RecordingMessageBus.attachTo(resourceBroker);

        ApplicationServerNodeImpl self = new ApplicationServerNodeImpl();
        self.setId(1L);
        self.setName("app");
        storedNode.setId(1L);
        manager = new NodeManager();
        bus = RecordingMessageBus.attachTo(manager);
        manager.setNodeComponentModel(model(1L, ComponentType.NODE_MANAGER));
        manager.setNodeModel(self);
        manager.setNodeService((NodeService) Proxy.newProxyInstance(NodeService.class.getClassLoader(),
            new Class<?>[] { NodeService.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    assertEquals("getNodeById", method.getName());
                    return storedNode;
                }
            }));
        manager.setNodeConfigurator((NodeConfigurator) Proxy.newProxyInstance(NodeConfigurator.class.getClassLoader(),
            new Class<?>[] { NodeConfigurator.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (method.getName().equals("registerForConfigurationActivity"))
                    {
                        registered.add(args[0]);
                        return new Configuration();
                    }
                    if (method.getName().equals("deregisterForConfigurationActivity"))
                    {
                        registered.remove(args[0]);
                    }
                    return null;
                }
            }));
    }

    @After
    public void forgetNodeBeans() throws Exception
    {
        setNodeBeans(null);
    }

    private static void setNodeBeans(ApplicationContext beans) throws Exception
    {
        Field field = NodeBeanFactory.class.getDeclaredField("applicationContext");
        field.setAccessible(true);
        field.set(NodeBeanFactory.getInstance(), beans);
    }

    private static NodeComponentModel model(long id, ComponentType type)
    {
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setId(id);
        model.setName(type.getFormattedName());
        model.setType(type);
        return model;
    }

    private void storedComponents(NodeComponentModel... models)
    {
        storedNode.setComponents(new LinkedHashSet<NodeComponentModel>(Arrays.asList(models)));
    }

    @Test
    public void listedComponentsAreStartedAndUnlistedOnesRemoved()
    {
        NodeComponentModel serviceBrokerModel = model(5L, ComponentType.SERVICE_BROKER);
        storedComponents(model(1L, ComponentType.NODE_MANAGER), serviceBrokerModel, model(6L, ComponentType.RESOURCE_BROKER));

        manager.onCheckConfigurationActivityEvent();

        assertEquals(1, serviceBroker.starts);
        assertEquals(1, resourceBroker.starts);
        assertSame(serviceBrokerModel, serviceBroker.getNodeComponentModel());
        assertEquals(Arrays.asList(serviceBroker, resourceBroker), registered);
        assertTrue(bus.processing.containsAll(Arrays.asList(serviceBroker, resourceBroker)));

        storedComponents(model(1L, ComponentType.NODE_MANAGER), serviceBrokerModel);
        manager.onCheckConfigurationActivityEvent();

        assertEquals(Arrays.<Object>asList(serviceBroker), registered);
        assertEquals(Arrays.<Object>asList(serviceBroker), bus.processing);
        assertEquals(1, serviceBroker.starts);
    }

    @Test
    public void componentWhoseMessageProcessingFailsIsLeftOutUntilTheNextCheck()
    {
        storedComponents(model(5L, ComponentType.SERVICE_BROKER), model(6L, ComponentType.RESOURCE_BROKER));
        bus.refuseProcessingOf = serviceBroker;

        manager.onCheckConfigurationActivityEvent();

        assertEquals(0, serviceBroker.starts);
        assertEquals(1, resourceBroker.starts);

        bus.refuseProcessingOf = null;
        manager.onCheckConfigurationActivityEvent();

        assertEquals(1, serviceBroker.starts);
        assertEquals(1, resourceBroker.starts);
    }
}
