package com.mitebex.foundation.component.communication.jms.sink;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the method a {@link MethodCallMessageSink} chose for a message on its target object.
 */
public interface MethodCaller {

    /**
     * @param method the method to call
     * @param target the object to call it on
     * @param args the transformed message, followed by the original (untransformed) message
     * @return what the method returned
     */
    Object call(Method method, Object target, Object... args)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException;
}
