/*
 * Spring AOP advice wrapping an OrganizationServiceLicenseInterceptor. The before-call advice, the
 * after-normal-return advice and application-context injection all go to that delegate unchanged,
 * so this class only adapts the delegate into a bean.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.licensing.springinterceptors.OrganizationServiceLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class OrganizationTransactionIsolationInterceptor implements ApplicationContextAware, MethodBeforeAdvice, AfterReturningAdvice {

    /**
     * Each interceptor instance creates and owns its own delegate. Because Spring does not inject
     * it, the delegate depends on the forwarded context.
     */
    private OrganizationServiceLicenseInterceptor delegate = new OrganizationServiceLicenseInterceptor();

    private OrganizationServiceLicenseInterceptor getDelegate() {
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
