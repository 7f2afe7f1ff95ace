/*
 * Spring AOP advice that owns a private AuthenticationServiceLicenseInterceptor and passes every
 * callback straight to it: the before-call hook, the after-normal-return hook and
 * application-context injection. It adds no logic of its own, so all behavior around the advised
 * methods comes from the delegate.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.licensing.springinterceptors.AuthenticationServiceLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class CredentialsServiceTransactionIsolationInterceptor implements ApplicationContextAware, MethodBeforeAdvice, AfterReturningAdvice {

    /**
     * Built with new rather than injected, so Spring never configures it. setApplicationContext
     * below is the only way it receives the context.
     */
    private AuthenticationServiceLicenseInterceptor delegate = new AuthenticationServiceLicenseInterceptor();

    private AuthenticationServiceLicenseInterceptor getDelegate() {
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
        getDelegate().setApplicationContext(applicationContext);
    }

}
