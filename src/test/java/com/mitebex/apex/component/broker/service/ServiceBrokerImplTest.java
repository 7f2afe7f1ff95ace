package com.mitebex.apex.component.broker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.foundation.component.communication.ServiceRequestMessage;
import com.mitebex.foundation.component.communication.jms.sink.DynamicMethodMatcher;
import com.mitebex.foundation.component.communication.jms.sink.SimpleMethodCaller;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

/**
 * Service broker (job 11): a node that is no application server sends a service call as a
 * ServiceRequestMessage (bean name, method name, parameter types, arguments, as
 * ServiceCallInterceptor builds it); the bus hands the message to the broker method its
 * DynamicMethodMatcher picks, and the broker calls the named bean of its Spring context.
 * (ServiceCallInterceptor itself cannot load: its static initialiser unmasks hidden strings.)
 */
public class ServiceBrokerImplTest
{
    public static class RosterService
    {
        public String whoIsOnDuty(String group, int shift)
        {
            return group + "#" + shift;
        }

        public void reload() throws IOException
        {
            throw new IOException("roster store unreachable");
        }
    }

    private static ServiceBrokerImpl brokerWith(String beanName, Object bean)
    {
        StaticApplicationContext context = new StaticApplicationContext();
        context.getBeanFactory().registerSingleton(beanName, bean);
        context.refresh();
        ServiceBrokerImpl broker = new ServiceBrokerImpl();
        broker.setApplicationContext(context);
        return broker;
    }

    private static Object deliver(ServiceBrokerImpl broker, ServiceRequestMessage request) throws Exception
    {
        Method[] handlers = new DynamicMethodMatcher(null).getMethods(ServiceBrokerImpl.class, ServiceRequestMessage.class);
        assertEquals(1, handlers.length);
        return new SimpleMethodCaller().call(handlers[0], broker, request);
    }

    @Test
    public void serviceRequestCallsTheNamedBeanMethodAndReturnsItsResult() throws Exception
    {
        ServiceBrokerImpl broker = brokerWith("rosterService", new RosterService());
        Method called = RosterService.class.getMethod("whoIsOnDuty", String.class, int.class);

        Object result = deliver(broker, new ServiceRequestMessage(" rosterService ", called.getName(),
            called.getParameterTypes(), new Object[] { "network", 2 }));

        assertEquals("network#2", result);
    }

    @Test
    public void exceptionOfTheServiceMethodReachesTheRequester() throws Exception
    {
        ServiceBrokerImpl broker = brokerWith("rosterService", new RosterService());
        try
        {
            broker.onServiceRequest(new ServiceRequestMessage("rosterService", "reload", new Class<?>[0], new Object[0]));
            fail("the failure of the service must not be answered as a result");
        }
        catch (InvocationTargetException e)
        {
            assertTrue(e.getCause() instanceof IOException);
            assertEquals("roster store unreachable", e.getCause().getMessage());
        }
    }
}
