/*
 * Runs each intercepted call while holding the target object's monitor, so calls through it on one
 * target never overlap.
 */
package com.mitebex.foundation.aspect;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class SynchronizationWrapper implements MethodInterceptor
{

	public Object invoke(MethodInvocation invocation) throws Throwable
	{
		synchronized(invocation.getThis())
		{
			return invocation.proceed();
		}
	}

}
