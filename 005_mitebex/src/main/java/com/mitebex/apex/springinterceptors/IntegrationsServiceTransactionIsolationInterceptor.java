/*
 * Spring AOP advice that delegates entirely to a privately created
 * NumberOfIntegrationServicesLicenseInterceptor. The hook before the call, the hook after a normal
 * return and the context injection are all passed through unchanged.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.licensing.springinterceptors.NumberOfIntegrationServicesLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class IntegrationsServiceTransactionIsolationInterceptor implements ApplicationContextAware, MethodBeforeAdvice, AfterReturningAdvice {

    private NumberOfIntegrationServicesLicenseInterceptor delegate = new NumberOfIntegrationServicesLicenseInterceptor();

    private NumberOfIntegrationServicesLicenseInterceptor getDelegate() {
        return delegate;
    }

    @Override
    public void before(Method method, Object[] args, Object target) throws Throwable {
        getDelegate().before(method, args, target);
    }

    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
        // Spring runs this only after the advised method returns normally. A thrown exception
        // skips it, so the delegate sees only successful results.
        getDelegate().afterReturning(returnValue, method, args, target);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        getDelegate().setApplicationContext(applicationContext);
    }

}
