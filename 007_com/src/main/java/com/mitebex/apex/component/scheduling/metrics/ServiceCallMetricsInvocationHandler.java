/*
 * Dynamic proxy that records service calls. wrap pairs a target with a Metrics, and createProxy
 * makes a proxy of one interface. invoke forwards each call to the target, recording one count and
 * the elapsed milliseconds under the declaring type's simple name plus the method name.
 */
package com.mitebex.apex.component.scheduling.metrics;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps a service in a proxy that counts its calls and the time they take in the given metrics,
 * under "Interface.method".
 */
public final class ServiceCallMetricsInvocationHandler implements InvocationHandler
{
    private final Object target;
    private final Metrics metrics;

    private ServiceCallMetricsInvocationHandler(Object target, Metrics metrics)
    {
        this.target = target;
        this.metrics = metrics;
    }

    public static ServiceCallMetricsInvocationHandler wrap(Object target, Metrics metrics)
    {
        return new ServiceCallMetricsInvocationHandler(target, metrics);
    }

    /**
     * @param targetInterface an interface the target implements
     * @return a proxy of targetInterface that forwards to the target
     */
    public <T> T createProxy(Class<T> targetInterface)
    {
        return targetInterface.cast(Proxy.newProxyInstance(targetInterface.getClassLoader(),
                new Class<?>[] { targetInterface }, this));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // Methods declared on Object, such as toString, equals and hashCode, are forwarded without
        // being recorded, so logging the proxy adds no entries.
        if (method.getDeclaringClass() == Object.class)
        {
            return method.invoke(target, args);
        }
        String key = method.getDeclaringClass().getSimpleName() + "." + method.getName();
        long start = System.currentTimeMillis();
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            // Unwraps the reflection wrapper, so callers see the service's own exception instead
            // of InvocationTargetException.
            throw e.getCause();
        }
        finally
        {
            // Recorded in finally, so failed calls count too. For example, a 40 ms call that
            // throws adds 1 to its key's count and 40 to its time.
            metrics.addCountMetric(key, 1L);
            metrics.addTimeMetric(key, System.currentTimeMillis() - start);
        }
    }
}
