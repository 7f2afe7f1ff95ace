package com.mitebex.foundation.component.communication.jms.sink;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This method caller simply uses the target and the first method parameter when
 * returning the method call.
 */
public class SimpleMethodCaller implements MethodCaller
{
    @Override
    public Object call(Method method, Object target, Object... methodParameters) throws IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException
    {
        return method.invoke(target, methodParameters[0]);
    }
}
