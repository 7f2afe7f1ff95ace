/*
 * Spring AOP advice that owns a NodeServiceLicenseInterceptor and forwards each of its three
 * callbacks, before, afterReturning and setApplicationContext, directly to it without adding any
 * logic.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.licensing.springinterceptors.NodeServiceLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class NodeTransactionIsolationInterceptor implements ApplicationContextAware, MethodBeforeAdvice, AfterReturningAdvice {

    private NodeServiceLicenseInterceptor delegate = new NodeServiceLicenseInterceptor();

    private NodeServiceLicenseInterceptor getDelegate() {
        return delegate;
    }

    @Override
    public void before(Method method, Object[] args, Object target) throws Throwable {
        getDelegate().before(method, args, target);
    }

    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
        getDelegate().afterReturning(returnValue, method, args, target);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this during bean initialization when the interceptor is a bean in a
        // context. Without this forward, the delegate, built with new, would never get the
        // context.
        getDelegate().setApplicationContext(applicationContext);
    }

}
