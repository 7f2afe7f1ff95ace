/*
 * Delivers each incoming message to a method on a target object chosen by the message's
 * transformed form. The input transformer converts the message first. The runtime class of the
 * result picks a method through the method matcher, and the method caller invokes it on the target
 * with the transformed value and the original message. The return value, or any failure from
 * lookup, invocation or handling, goes to the result handler. Matched methods are cached per class
 * in a concurrent map, so later messages of a class already matched skip the matcher.
 */
package com.mitebex.foundation.component.communication.jms.sink;

import com.mitebex.foundation.component.communication.jms.transformer.ObjectTransformer;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodCallMessageSink<T> implements MessageSink<T>
{
    /**
     * Receiver of every invocation; its runtime class, stored in targetType, is what the matcher
     * searches for candidate methods.
     */
    private Object target;
    private Class<? extends Object> targetType;
    private ObjectTransformer<? extends Object, T> inputTransformer;

    private MethodMatcher methodMatcher;
    private MethodCaller methodCaller;

    private ResultHandler<T> resultHandler;

    /**
     * Cache keyed by the transformed message's runtime class. Only lookups that produced exactly
     * one method are stored, so failed lookups are retried on every matching message.
     */
    private Map<Class<? extends Object>, Method> methodMap;

    public MethodCallMessageSink(
            Object target,
            ObjectTransformer<? extends Object, T> inputTransformer,
            MethodMatcher methodMatcher,
            MethodCaller methodCaller,
            ResultHandler<T> resultHandler)
    {
        // ConcurrentHashMap lets concurrent process calls read and fill the cache without extra
        // locking.
        this.methodMap = new ConcurrentHashMap<Class<? extends Object>, Method>();

        // Every argument is checked here with a real exception; the setters and getters afterwards
        // rely only on asserts, which run only when assertions are enabled.
        if (target == null)
        {
            throw new FoundationNullArgumentException("");
        }

        if (inputTransformer == null)
        {
            throw new FoundationNullArgumentException("");
        }

        if (methodMatcher == null)
        {
            throw new FoundationNullArgumentException("");
        }

        if (methodCaller == null)
        {
            throw new FoundationNullArgumentException("");
        }

        if (resultHandler == null)
        {
            throw new FoundationNullArgumentException("");
        }

        this.setTarget(target);
        // The runtime class is used, not a declared type, so methods a subclass adds are visible
        // to the matcher.
        this.setTargetType(target.getClass());
        this.setInputTransformer(inputTransformer);
        this.setMethodMatcher(methodMatcher);
        this.setMethodCaller(methodCaller);
        this.setResultHandler(resultHandler);
    }

    /**
     * A null message throws rather than reaching the handler. Exceptions from the transformer
     * escape to the caller, while anything thrown inside the try goes to handleException instead.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void process(T t) throws Exception
    {
        if (t == null)
        {
            throw new FoundationNullArgumentException("");
        }

        Object transformedMessage = this.getInputTransformer().transform(t);

        // A null transformation drops the message silently: no method is called and the result
        // handler is not told.
        if (transformedMessage == null)
        {
            return;
        }

        Class<? extends Object> messageClass = transformedMessage.getClass();

        try
        {
            Method method = this.getMethod(messageClass);

            // Both the transformed value and the original message are passed; SimpleMethodCaller,
            // for example, uses only the first.
            Object result = this.getMethodCaller().call(method, this.getTarget(), transformedMessage, t);

            this.getResultHandler().handleResult(t, result);
        }
        catch (Exception e)
        {
            // This also catches exceptions thrown by handleResult itself, which are then reported
            // through handleException for the same message.
            this.getResultHandler().handleException(t, e);
        }
    }

    @Override
    public void cleanup()
    {
        // nothing to clean up
    }

    /**
     * The cache is checked first. On a miss, the matcher must return exactly one candidate. For
     * example, if it returns two methods for String, this throws, process reports the error to the
     * handler, and String stays uncached.
     */
    private Method getMethod(Class<? extends Object> messageClass)
    {
        assert messageClass != null;

        // check the map first
        Method result = this.getMethodMap().get(messageClass);

        if (result != null)
        {
            return result;
        }

        // The key is the exact runtime class; whether superclasses or interfaces also match is
        // decided by the matcher.
        Method[] methods = this.getMethodMatcher().getMethods(this.getTargetType(), messageClass);

        if (methods.length == 0)
        {
            throw new FoundationRuntimeException("" + this.getTargetType().getName() + "" + messageClass.getName());
        }
        else if (methods.length > 1)
        {
            throw new FoundationRuntimeException("" + this.getTargetType().getName() + "" + methods.length + "" + messageClass.getName() + "");
        }

        // put in the matched method into the map for future lookups
        this.getMethodMap().put(messageClass, methods[0]);

        // If two threads miss at once, both ask the matcher and the later put replaces the earlier
        // entry.
        return methods[0];
    }

    /**
     * target cannot be null
     * 
     * @param target
     */
    private void setTarget(Object target)
    {
        assert target != null;

        this.target = target;
    }

    /**
     * targetType cannot be null
     * 
     * @param targetType
     */
    private void setTargetType(Class<? extends Object> targetType)
    {
        assert targetType != null;

        this.targetType = targetType;
    }

    /**
     * inputTransformer cannot be null
     * 
     * @param inputTransformer
     */
    private void setInputTransformer(ObjectTransformer<? extends Object, T> inputTransformer)
    {
        assert inputTransformer != null;

        this.inputTransformer = inputTransformer;
    }

    /**
     * methodMatcher cannot be null
     * 
     * @param methodMatcher
     */
    private void setMethodMatcher(MethodMatcher methodMatcher)
    {
        assert methodMatcher != null;

        this.methodMatcher = methodMatcher;
    }

    /**
     * methodCaller cannot be null
     * 
     * @param methodCaller
     */
    private void setMethodCaller(MethodCaller methodCaller)
    {
        assert methodCaller != null;

        this.methodCaller = methodCaller;
    }

    /**
     * resultHandler cannot be null
     * 
     * @param resultHandler
     */
    private void setResultHandler(ResultHandler<T> resultHandler)
    {
        assert resultHandler != null;

        this.resultHandler = resultHandler;
    }

    /**
     * target cannot be null
     * 
     * @return target
     */
    private Object getTarget()
    {
        assert this.target != null;

        return this.target;
    }

    /**
     * targetType cannot be null
     * 
     * @return targetType
     */
    private Class<? extends Object> getTargetType()
    {
        assert this.targetType != null;

        return this.targetType;
    }

    /**
     * inputTransformer cannot be null
     * 
     * @return inputTransformer
     */
    private ObjectTransformer<? extends Object, T> getInputTransformer()
    {
        assert this.inputTransformer != null;

        return this.inputTransformer;
    }

    /**
     * methodMatcher cannot be null
     * 
     * @return methodMatcher
     */
    private MethodMatcher getMethodMatcher()
    {
        assert this.methodMatcher != null;

        return this.methodMatcher;
    }

    /**
     * methodCaller cannot be null
     * 
     * @return methodCaller
     */
    private MethodCaller getMethodCaller()
    {
        assert this.methodCaller != null;

        return this.methodCaller;
    }

    /**
     * resultHandler cannot be null
     * 
     * @return resultHandler
     */
    private ResultHandler<T> getResultHandler()
    {
        assert this.resultHandler != null;

        return this.resultHandler;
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
