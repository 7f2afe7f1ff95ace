/*
 * Spring AOP advice that holds its own NumberOfGroupsLicenseInterceptor and forwards the before,
 * afterReturning and setApplicationContext calls to it with the same arguments. Nothing is added
 * or changed on the way through, so the delegate alone decides what happens around each advised
 * call.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.licensing.springinterceptors.NumberOfGroupsLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class GroupsTransactionIsolationInterceptor implements ApplicationContextAware, MethodBeforeAdvice, AfterReturningAdvice {
    private NumberOfGroupsLicenseInterceptor delegate = new NumberOfGroupsLicenseInterceptor();

    private NumberOfGroupsLicenseInterceptor getDelegate() {
        return delegate;
    }

    @Override
    public void before(Method method, Object[] args, Object target) throws Throwable {
        // If the delegate throws here, Spring propagates the exception and the advised method is
        // never invoked.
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
