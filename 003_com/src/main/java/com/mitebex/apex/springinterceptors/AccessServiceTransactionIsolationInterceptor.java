/*
 * Acts as Spring AOP advice that adds no logic of its own. Each callback it gets (the before-call
 * hook, the after-return hook and application context injection) is passed unchanged to one
 * AccessServiceLicenseInterceptor owned by this instance, so any state the delegate keeps is
 * shared across all three.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.licensing.springinterceptors.AccessServiceLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AccessServiceTransactionIsolationInterceptor implements ApplicationContextAware, MethodBeforeAdvice, AfterReturningAdvice {
    /**
     * Created during field initialization and never reassigned, so getDelegate cannot return null
     * and every callback reaches the same object.
     */
    private AccessServiceLicenseInterceptor delegate = new AccessServiceLicenseInterceptor();
    
    /***********************************************************************************************
     * Private Methods
     **********************************************************************************************/
    
    private AccessServiceLicenseInterceptor getDelegate()
    {
        return delegate;
    }
    
    /***********************************************************************************************
     * Public Methods
     **********************************************************************************************/
    
    public void before(Method method, Object[] args, Object target)
        throws Throwable 
    {
        // An exception from the delegate propagates, and under MethodBeforeAdvice that stops the
        // advised method from running.
        getDelegate().before(method, args, target);
    }
    
    public void afterReturning(Object target, Method method, Object[] args, Object returnValue)
        throws Throwable 
    {
        // Called only after the advised method returned normally, so an exception thrown here
        // reaches the caller even though the method already finished.
        getDelegate().afterReturning(target, method, args, returnValue);
    }
    
    public void setApplicationContext(ApplicationContext context) 
        throws BeansException 
    {
        // The context is forwarded as given, so the delegate sees the same context the container
        // injected here.
        getDelegate().setApplicationContext(context);
    }
}
