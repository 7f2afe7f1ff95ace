/*
 * Calls the service broker from the node's context with request messages that name a bean, a
 * method, parameter types and arguments. The test expects plain results for valid requests and a
 * stop at the named frame for the rest.
 */
package com.mitebex.apex.component.broker.service;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.component.communication.messages.NodeStatusRequest;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.foundation.component.communication.ServiceRequestMessage;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

/**
 * Service calls for other nodes: the service broker from the node's wiring runs a request on the bean it
 * names; a request without a bean name is refused; a call of the node service (as ServiceCallInterceptor sends it)
 * reaches the requester as the service's failure, which stops at that interceptor's static initialiser.
 */
public class ServiceBrokerImplTest {

    /**
     * Each call goes through NodeWiring.context(), so the database set-up runs again before every
     * request. The result is whatever onServiceRequest returns for the method invoked on the named
     * bean.
     */
    private static Object call(String bean, String method, Class<?>[] types, Object... args) throws Exception {
        ServiceBrokerImpl broker = (ServiceBrokerImpl) NodeWiring.context().getBean("serviceBroker");
        return broker.onServiceRequest(new ServiceRequestMessage(bean, method, types, args));
    }

    @Test
    public void requestsRunOnTheNamedBean() throws Exception {
        assertEquals(true, call("nodeManager", "isRunQuartzSchedulerOnApplicationNodeOnly", new Class<?>[0]));
        // The padded name " nodeManager " is expected to reach the same bean as "nodeManager", and
        // the null argument stands for the single NodeStatusRequest parameter.
        assertEquals(ActivityStatus.STARTED, call(" nodeManager ", "getNodeStatus", new Class<?>[] { NodeStatusRequest.class }, (Object) null));
        // A blank bean name is expected to fail while the request message is being built, before
        // the broker runs anything.
        assertStopsAt("ServiceRequestMessage.java:14", () -> call(" ", "getNodeStatus", new Class<?>[] { NodeStatusRequest.class }, (Object) null));
        Throwable stop = assertStopsAt("ServiceCallInterceptor.java:35", () -> call("nodeService", "getAllNodes", new Class<?>[0]));
        // The interceptor's failure arrives wrapped in InvocationTargetException, because the
        // broker calls the service method by reflection.
        assertTrue(stop instanceof InvocationTargetException);
    }
}
