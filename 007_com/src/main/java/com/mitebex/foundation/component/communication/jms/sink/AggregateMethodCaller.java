package com.mitebex.foundation.component.communication.jms.sink;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** *************************************************************************************
 * Makes an actual method call passing the entire array of <code>args</code> as a single
 * parameter.
 ***************************************************************************************
 */
public class AggregateMethodCaller implements MethodCaller
{
	/**
	 * Makes an actual method call passing the entire array of <code>args</code> as a single
	 * parameter.
	 *
	 * @param method the <code>Method</code> to call
	 * @param target the <code>Object</code> to be called upon
	 * @param args the parameters to pass to the method
	 * @return the result of the method call
	 * @exception InvocationTargetException wraps the exception thrown by the method
	 * @exception IllegalArgumentException any invalid argument exceptions thrown by the method call
	 * @exception IllegalAccessException if a problem occurred accessing the target class
	 */
	public Object call (Method method, Object target, Object...args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		return method.invoke(target, new Object[] { args } );
	}
}
