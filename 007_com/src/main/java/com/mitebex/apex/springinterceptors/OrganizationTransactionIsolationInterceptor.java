/*
 * Spring AOP advice that passes before, after-returning and application-context callbacks straight
 * through to an OrganizationServiceLicenseInterceptor built in the constructor. Construction also
 * reads the static counter on UsersTransactionIsolationInterceptor and, when it is non-zero, flips
 * the shared TelviRoObject.z flag without changing the counter. That flag also gates the counter
 * update in CredentialsServiceTransactionIsolationInterceptor, so the order in which these beans
 * are built shapes the final static values.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.licensing.springinterceptors.OrganizationServiceLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * An interceptor that delegates to the organization service license interceptor.
 */

public class OrganizationTransactionIsolationInterceptor
		implements
			ApplicationContextAware,
			MethodBeforeAdvice,
			AfterReturningAdvice
{
	private OrganizationServiceLicenseInterceptor delegate;

	public OrganizationTransactionIsolationInterceptor()
	{
		int counter = UsersTransactionIsolationInterceptor.z;
		this.delegate = new OrganizationServiceLicenseInterceptor();
		// Each construction with a non-zero counter toggles the flag, so two such constructions
		// leave it where it started.
		if (counter != 0)
		{
			TelviRoObject.z = !TelviRoObject.z;
		}
	}

	private OrganizationServiceLicenseInterceptor getDelegate()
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
		// Forwarded because the delegate is created with new here and has no other path to the
		// context.
		getDelegate().setApplicationContext(applicationContext);
	}
}
