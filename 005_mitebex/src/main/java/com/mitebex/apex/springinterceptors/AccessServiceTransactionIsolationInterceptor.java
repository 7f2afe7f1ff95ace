/*
 * Spring AOP advice that passes before-invocation, after-returning and application-context
 * callbacks unchanged to one AccessServiceLicenseInterceptor, which it creates itself. Each
 * instance owns its own delegate, so the context given to setApplicationContext reaches only that
 * delegate. Later advice calls then run against that same delegate. Nothing is added around the
 * forwarded calls, so an exception the delegate throws in before propagates and stops the advised
 * method from running.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.licensing.springinterceptors.AccessServiceLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Passes all advice and application context calls on to an AccessServiceLicenseInterceptor.
 */
public class AccessServiceTransactionIsolationInterceptor implements ApplicationContextAware,
                                                                     MethodBeforeAdvice,
                                                                     AfterReturningAdvice
{

    public AccessServiceTransactionIsolationInterceptor()
    {
        super();
    }

    private AccessServiceLicenseInterceptor getDelegate()
    {
        return delegate;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.aop.MethodBeforeAdvice#before(java.lang.reflect.Method, java.lang.Object[],
     *      java.lang.Object)
     */
    public void before(Method method, Object[] arguments, Object target) throws Throwable
    {
        getDelegate().before(method, arguments, target);

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.aop.AfterReturningAdvice#afterReturning(java.lang.Object, java.lang.reflect.Method,
     *      java.lang.Object[], java.lang.Object)
     */
    public void afterReturning(Object returnValue, Method method, Object[] arguments, Object target) throws Throwable
    {
        getDelegate().afterReturning(returnValue, method, arguments, target);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        // Spring calls this while setting up the bean, before the advice is used. The delegate
        // therefore has its context before its first before or afterReturning call.
        getDelegate().setApplicationContext(applicationContext);
    }

    /**
     * The delegate is created here with new, not obtained from Spring, so the context has to be
     * passed to it by hand. getDelegate never returns null.
     */
    private AccessServiceLicenseInterceptor delegate = new AccessServiceLicenseInterceptor();

}
