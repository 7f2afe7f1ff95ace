/*
 * Spring AOP advice that forwards before, after-returning and application-context callbacks to a
 * NumberOfUsersLicenseInterceptor created with each instance. It also holds the static counter z.
 * The credentials interceptor constructor increments that counter, and the organization
 * interceptor constructor reads it.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.licensing.springinterceptors.NumberOfUsersLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * An interceptor that delegates to the number of users license interceptor.
 */

public class UsersTransactionIsolationInterceptor
		implements
			ApplicationContextAware,
			MethodBeforeAdvice,
			AfterReturningAdvice
{
	/**
	 * The field initializer runs before any constructor body, so the delegate exists before any
	 * callback can arrive.
	 */
	private NumberOfUsersLicenseInterceptor delegate = new NumberOfUsersLicenseInterceptor();

	/**
	 * Static and shared by every instance, starting at 0 until the credentials interceptor
	 * increments it.
	 */
	public static int z;

	private NumberOfUsersLicenseInterceptor getDelegate()
	{
		return this.delegate;
	}

	@Override
	public void before(Method method, Object[] args, Object target) throws Throwable
	{
		getDelegate().before(method, args, target);
	}

	@Override
	public void afterReturning(Object returnValue, Method method, Object[] args, Object target)
			throws Throwable
	{
		getDelegate().afterReturning(returnValue, method, args, target);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException
	{
		// Forwarded because the delegate is created here and has no other path to the context.
		getDelegate().setApplicationContext(applicationContext);
	}
}
