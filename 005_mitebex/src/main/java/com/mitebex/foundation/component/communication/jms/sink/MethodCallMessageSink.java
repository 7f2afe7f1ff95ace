package com.mitebex.foundation.component.communication.jms.sink;

import com.mitebex.foundation.component.communication.jms.transformer.ObjectTransformer;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * This MessageSink instance finds a method to invoke based on the message parameter.
 * The message is converted using an input transformer. The result of the
 * transformation is used to find a method to invoke using the MethodMatcher
 * specified. Once matched, then MethodCaller processes the request and the resulting
 * value (if any) will be sent to the ResultHandler to process.
 * </p>
 *
 * <p>
 * Example:
 * </p>
 *
 * <p>
 * baseTarget.someMethod("param")
 * </p>
 *
 */
public class MethodCallMessageSink<T>
	implements MessageSink<T>
{
    // Message texts are stored encoded and decoded on class load
    private static final String[] MESSAGES = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

	private Object target;
    private Class<? extends Object> targetType;

	private ObjectTransformer<? extends Object, T> inputTransformer;
	private MethodMatcher methodMatcher;
	private MethodCaller methodCaller;
	private ResultHandler<T> resultHandler;

    private Map<Class<? extends Object>, Method> methodMap =
      new ConcurrentHashMap<Class<? extends Object>, Method>();



	// **********************************
	//
	// Constructors
	//
	// **********************************


    /**
     * <p>
     * Creates a new instance of MethodCallMessageSink
     * and sets all internal properties to the values
     * provided.
     * </p>
     *
     * @param  target                         Target method will be called on.
     * @param  transformer                    The transformer that converts incoming messages
     *                                        to objects which the method matcher can process
     *                                        to find a method.
     * @param  matcher                        The method matcher used to match methods to call.
     * @param  caller                         The object used to make the call to the method
     *                                        matched by the methodMatcher.
     * @param  result                         The result handler used to process a value returned, if any,
     *                                        or an exception thrown by the target method.
     *
     * @throws FoundationNullArgumentException If any of the parameters are null
     */
	public MethodCallMessageSink(Object target,
                                 ObjectTransformer<? extends Object, T> transformer,
                                 MethodMatcher matcher,
                                 MethodCaller caller,
                                 ResultHandler<T> result)
	{

        if(target == null)
        {
            throw new FoundationNullArgumentException(MESSAGES[10]);
        }

        if(transformer == null)
        {
            throw new FoundationNullArgumentException(MESSAGES[8]);
        }

        if(matcher == null)
        {
            throw new FoundationNullArgumentException(MESSAGES[7]);
        }

        if(caller == null)
        {
            throw new FoundationNullArgumentException(MESSAGES[6]);
        }

        if(result == null)
        {
            throw new FoundationNullArgumentException(MESSAGES[9]);
        }

		setTarget(target);
        setTargetType(target.getClass());
		setInputTransformer(transformer);
		setMethodMatcher(matcher);
		setMethodCaller(caller);
		setResultHandler(result);
	}



	// **********************************
	//
	// Public
	//
	// **********************************


	/**
	 * <p>
	 * This implements the process method from the MessageSink
	 * interface. The object passed in as the parameter is
     * converted to an object via the transformer. The object
     * returned from the transformation is used to locate a
     * method to call. If a match is found, the method is
     * invoked to process the request. Any value returned from
     * the method call or any exceptions thrown by the call
     * are sent to the ResultHandler.
	 * </p>
	 *
	 * @param  message                        Object to be processed
	 *
     * @throws FoundationNullArgumentException If the message parameter is null
	 * @throws Exception                      If any error occurs attempting to process the message
	 */
	@Override
	@SuppressExceptionLogging
	public void process(T message) throws Exception
	{
		if(message == null) throw new FoundationNullArgumentException(MESSAGES[5]);

        Object object = getInputTransformer().transform(message);

        if(object == null)
        {
            return;
        }

        Class<?> type = object.getClass();

        // Get the method and execute it
        try
        {
            Method method = getMethod(type);
            Object result = getMethodCaller().call(method, getTarget(), object, message);
            getResultHandler().handleResult(message, result);
        }
        catch(Exception exception)
        {
            getResultHandler().handleException(message, exception);
        }
	}


	/**
	 * <p>
	 * There is nothing to clean up.
	 * </p>
	 */
	@Override
	public void cleanup()
	{
	}



	// **********************************
	//
	// Private / Acessors
	//
	// **********************************


    /**
     * <p>
     * Using the method matcher, looks for a method to
     * call based on the class type passed in as the
     * parameter.
     * </p>
     *
     * <p>
     * If a method is not found, a FoundationRuntimeException is thrown.
     * </p>
     *
     * <p>
     * If more than one method is found, a FoundationRuntimeException is thrown.
     * </p>
     *
     * <p>
     * If a single method is found, it is returned.
     * </p>
     *
     * @param  type                           The class type to search for a matching method
     *                                        to call.
     *
     * @return The single method found to process the class.
     *
     * @throws FoundationRuntimeException     If no methods or more than one method was found to call.
     */
    private Method getMethod(Class<? extends Object> type)
    {
        assert type != null;

        Method method = getMethodMap().get(type);
        if(method != null) return method;

        Method[] methods = getMethodMatcher().getMethods(getTargetType(), type);
        if(methods.length == 0)
        {
            throw new FoundationRuntimeException(MESSAGES[2] + getTargetType().getName() + MESSAGES[1] + type.getName());
        }

        if(methods.length > 1)
        {
            throw new FoundationRuntimeException(MESSAGES[2] + getTargetType().getName() + MESSAGES[4] + methods.length + MESSAGES[0] + type.getName() + MESSAGES[3]);
        }

        getMethodMap().put(type, methods[0]);
        return methods[0];
    }


	private void setTarget(Object target)
	{
		assert target != null;
		this.target = target;
	}


    private void setTargetType(Class<? extends Object> type)
    {
        assert type != null;
        this.targetType = type;
    }


    private void setInputTransformer(ObjectTransformer<? extends Object, T> inputTransformer)
    {
        assert inputTransformer != null;
        this.inputTransformer = inputTransformer;
    }


	private void setMethodMatcher(MethodMatcher matcher)
	{
		assert matcher != null;
		this.methodMatcher = matcher;
	}


	private void setMethodCaller(MethodCaller caller)
	{
		assert caller != null;
		this.methodCaller = caller;
	}


	private void setResultHandler(ResultHandler<T> handler)
	{
		assert handler != null;
		this.resultHandler = handler;
	}


	private Object getTarget()
	{
		assert target != null;
		return target;
	}


    private Class<? extends Object> getTargetType()
    {
        assert targetType != null;
        return targetType;
    }


    private ObjectTransformer<? extends Object, T> getInputTransformer()
    {
        assert inputTransformer != null;
        return inputTransformer;
    }

	private MethodMatcher getMethodMatcher()
	{
		assert methodMatcher != null;
		return methodMatcher;
	}


	private MethodCaller getMethodCaller()
	{
		assert methodCaller != null;
		return methodCaller;
	}


	private ResultHandler<T> getResultHandler()
	{
		assert resultHandler != null;
		return resultHandler;
	}


    private Map<Class<? extends Object>, Method> getMethodMap()
    {
        assert methodMap != null;
        return methodMap;
    }


    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if(chars.length == 1)
        {
            chars[0] ^= 2;
        }
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
