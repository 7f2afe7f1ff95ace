/*
 * Spring AOP advice that holds a NumberOfDevicesPerUserLicenseInterceptor and passes before,
 * afterReturning and setApplicationContext through to it with the arguments unchanged. It adds no
 * checks or state of its own.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.licensing.springinterceptors.NumberOfDevicesPerUserLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class PersonDevicesTransactionIsolationInterceptor implements ApplicationContextAware, MethodBeforeAdvice, AfterReturningAdvice {
    private NumberOfDevicesPerUserLicenseInterceptor delegate = new NumberOfDevicesPerUserLicenseInterceptor();

    private NumberOfDevicesPerUserLicenseInterceptor getDelegate() {
        return delegate;
    }

    @Override
    public void before(Method method, Object[] args, Object target) throws Throwable {
        // An exception from the delegate here stops the advised call before it starts, and Spring
        // passes the exception on to the caller.
        getDelegate().before(method, args, target);
    }

    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
        getDelegate().afterReturning(returnValue, method, args, target);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        getDelegate().setApplicationContext(applicationContext);
    }
}
