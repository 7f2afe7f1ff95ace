/*
 * Spring AOP advice that forwards its before-call hook, its after-normal-return hook and its
 * application-context injection to a privately built SubscriptionServiceLicenseInterceptor. It
 * contributes no behavior beyond that delegation.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.licensing.springinterceptors.SubscriptionServiceLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SubscriptionTransactionIsolationInterceptor implements ApplicationContextAware, MethodBeforeAdvice, AfterReturningAdvice {

    private SubscriptionServiceLicenseInterceptor delegate = new SubscriptionServiceLicenseInterceptor();

    private SubscriptionServiceLicenseInterceptor getDelegate() {
        return delegate;
    }

    @Override
    public void before(Method method, Object[] args, Object target) throws Throwable {
        getDelegate().before(method, args, target);
    }

    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
        // This hook is reached only when the advised method returns without throwing. The delegate
        // receives the actual return value along with the method, arguments and target.
        getDelegate().afterReturning(returnValue, method, args, target);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        getDelegate().setApplicationContext(applicationContext);
    }

}
