/*
 * Answers method lookups from a fixed table mapping message classes to methods, copied when the
 * object is built. The target type is only checked for null and never affects the result, so each
 * message class yields either no method or exactly one.
 */
package com.mitebex.foundation.component.communication.jms.sink;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The method matches are injected at initialization.
 */
public class StaticMethodMatcher implements MethodMatcher
{
    /**
     * Private copy, so changes the caller makes to its own map after construction have no effect
     * here.
     */
    private Map<Class<? extends Object>, Method> methodMap;

    public StaticMethodMatcher(Map<Class<? extends Object>, Method> methodMap)
	{
        this.methodMap = new ConcurrentHashMap<Class<? extends Object>, Method>();

        if (methodMap == null)
        {
            throw new FoundationNullArgumentException("");
        }

        // ConcurrentHashMap rejects null keys and values, so a null entry in the supplied map
        // makes this loop throw NullPointerException.
        for (Class<? extends Object> key : methodMap.keySet())
        {
            this.getMethodMap().put(key, methodMap.get(key));
        }
	}

    @Override
	public Method[] getMethods(Class<? extends Object> targetType, Class<? extends Object> messageClass)
	{
		if (targetType == null)
		{
            throw new FoundationNullArgumentException("");
		}

		if (messageClass == null)
		{
            throw new FoundationNullArgumentException("");
		}

        // The match is on the exact class only. A subclass of a mapped key gets an empty array,
        // which MethodCallMessageSink turns into a handled exception.
        Method method = this.getMethodMap().get(messageClass);

        return (method == null) ? (new Method[] {}) : new Method[] { method };
	}

    /**
     * methodMap cannot be null
     * 
     * @return methodMap
     */
    private Map<Class<? extends Object>, Method> getMethodMap()
    {
        assert this.methodMap != null;

        return this.methodMap;
    }
}
