/*
 * Spring AOP advice around a NumberOfUsersLicenseInterceptor that it creates itself. Each of the
 * three callbacks is handed to that delegate as is, so everything done before and after the
 * advised calls is the delegate's work.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.licensing.springinterceptors.NumberOfUsersLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class UsersTransactionIsolationInterceptor implements ApplicationContextAware, MethodBeforeAdvice, AfterReturningAdvice {

    private NumberOfUsersLicenseInterceptor delegate = new NumberOfUsersLicenseInterceptor();

    private NumberOfUsersLicenseInterceptor getDelegate() {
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
        // The delegate is created with new, so this forward is how it gets the context Spring
        // gives to ApplicationContextAware beans.
        getDelegate().setApplicationContext(applicationContext);
    }

}
