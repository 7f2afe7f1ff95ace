package com.mitebex.apex.component;

import com.mitebex.apex.component.node.NodeComponentContextImpl;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.foundation.component.communication.MessageBus;
import com.mitebex.foundation.component.communication.MessageBusMessage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support: the message bus of a node component's context replaced by one that keeps the
 * posted messages and the components whose message processing runs (the real bus needs its
 * hidden queue names to start).
 */
public class RecordingMessageBus implements InvocationHandler
{
    public final List<MessageBusMessage> posted = new CopyOnWriteArrayList<MessageBusMessage>();
    /** components whose message processing runs */
    public final List<Object> processing = new CopyOnWriteArrayList<Object>();
    /** a component whose message processing fails to start */
    public volatile Object refuseProcessingOf;

    /** Gives the component a NodeComponentContextImpl bound to a recording bus. */
    public static RecordingMessageBus attachTo(NodeComponentImpl component)
    {
        RecordingMessageBus recorder = new RecordingMessageBus();
        NodeComponentContextImpl context = new NodeComponentContextImpl();
        context.setMessageBus((MessageBus) Proxy.newProxyInstance(MessageBus.class.getClassLoader(),
            new Class<?>[] { MessageBus.class }, recorder));
        context.setMessageBusComponent(component);
        component.setNodeComponentContext(context);
        return recorder;
    }

    public <T> List<T> posted(Class<T> type)
    {
        List<T> found = new java.util.ArrayList<T>();
        for (MessageBusMessage message : posted)
        {
            if (type.isInstance(message))
            {
                found.add(type.cast(message));
            }
        }
        return found;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Exception
    {
        String name = method.getName();
        if (name.equals("startMessageProcessing"))
        {
            if (args[0] == refuseProcessingOf)
            {
                throw new javax.jms.JMSException("component queue unavailable");
            }
            processing.add(args[0]);
        }
        else if (name.equals("stopMessageProcessing"))
        {
            processing.remove(args[0]);
        }
        else if (name.equals("post"))
        {
            posted.add((MessageBusMessage) args[0]);
        }
        else if (name.equals("getURL"))
        {
            return "tcp://localhost:0";
        }
        Class<?> returned = method.getReturnType();
        if (returned == long.class) return 1L;
        if (returned == int.class) return 0;
        if (returned == boolean.class) return Boolean.FALSE;
        return null;
    }
}
