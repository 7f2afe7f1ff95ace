package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.node.NodeComponentContextImpl;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.location.ApplicationServerNodeImpl;
import com.mitebex.apex.model.notifications.live.LiveNotificationImpl;

import java.lang.reflect.Constructor;

import sun.reflect.ReflectionFactory;

/**
 * Test support for the device-engine jobs. LiveNotificationImpl cannot be built (its constructor
 * sets a LiveNotificationState, whose static initialiser stops at hidden strings), so a transport
 * gets one made without its constructor. An engine gets a node component context holding the
 * node it runs on.
 */
public final class EngineTestSupport
{
    private EngineTestSupport()
    {
    }

    /**
     * A LiveNotificationImpl made without running its constructor (which stops at the hidden strings
     * of LiveNotificationState), to be filled through its setters.
     */
    public static LiveNotificationImpl notification(long id, String companyName)
    {
        try
        {
            Constructor<?> bare = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(
                LiveNotificationImpl.class, Object.class.getDeclaredConstructor());
            LiveNotificationImpl notification = (LiveNotificationImpl) bare.newInstance();
            notification.setId(id);
            notification.setCompanyName(companyName);
            return notification;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the engine a context on node 7 ("node-a"). */
    public static <T extends AbstractDeviceEngine> T onNode(T engine)
    {
        ApplicationServerNodeImpl node = new ApplicationServerNodeImpl();
        node.setId(7L);
        node.setName("node-a");
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setNode(node);
        NodeComponentContextImpl context = new NodeComponentContextImpl();
        context.setNodeComponentModel(model);
        engine.setNodeComponentContext(context);
        return engine;
    }
}
