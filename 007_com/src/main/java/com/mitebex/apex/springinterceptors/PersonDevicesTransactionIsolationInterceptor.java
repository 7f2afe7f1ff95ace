/*
 * Spring AOP advice that passes before, after-returning and application-context calls straight to
 * its own NumberOfDevicesPerUserLicenseInterceptor. This class keeps no state beyond that delegate
 * and relies on the default constructor. Declaring it as a bean therefore runs the delegate's
 * logic around each advised call.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.licensing.springinterceptors.NumberOfDevicesPerUserLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class PersonDevicesTransactionIsolationInterceptor implements ApplicationContextAware, MethodBeforeAdvice,
        AfterReturningAdvice {

    /**
     * One delegate per advice instance, built with the object rather than looked up in the
     * context.
     */
    private NumberOfDevicesPerUserLicenseInterceptor delegate = new NumberOfDevicesPerUserLicenseInterceptor();

    private NumberOfDevicesPerUserLicenseInterceptor getDelegate() {
        return delegate;
    }

    @Override
    public void before(Method method, Object[] args, Object target) throws Throwable {
        // An exception here aborts the advised call before its body executes.
        getDelegate().before(method, args, target);
    }

    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
        // Skipped when the advised method throws; it only sees normal returns and their values.
        getDelegate().afterReturning(returnValue, method, args, target);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Forwarding the context here is the only way the self-created delegate obtains it.
        getDelegate().setApplicationContext(applicationContext);
    }

}
