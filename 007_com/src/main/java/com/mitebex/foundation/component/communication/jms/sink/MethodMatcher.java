package com.mitebex.foundation.component.communication.jms.sink;

import java.lang.reflect.Method;

/**
 * Finds the methods of a target type that accept a message of a given class.
 */
public interface MethodMatcher {

    /**
     * @param targetType the class of the object the method will be called on
     * @param messageClass the class of the message to pass
     * @return the matching methods; an empty array if there is none
     */
    Method[] getMethods(Class<? extends Object> targetType, Class<? extends Object> messageClass);
}
