/*
 * Spring AOP advice that passes each before-call, after-return callback and application-context
 * injection unchanged to a number-of-groups license interceptor that it creates itself.
 * Construction also toggles a shared static flag, so building an instance has an effect beyond its
 * own state.
 */
package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.licensing.springinterceptors.NumberOfGroupsLicenseInterceptor;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class GroupsTransactionIsolationInterceptor implements AfterReturningAdvice, MethodBeforeAdvice, ApplicationContextAware {
  private NumberOfGroupsLicenseInterceptor delegate;

  public GroupsTransactionIsolationInterceptor ()
  {
    // The value is read before the delegate is built, so the choice uses it as it stood then; any
    // nonzero value counts.
    boolean flag = UsersTransactionIsolationInterceptor.z != 0;
    delegate = new NumberOfGroupsLicenseInterceptor();
    if (flag)
    {
      // This toggles rather than sets: two instances built while the check holds leave
      // TelviRoObject.z as it was.
      TelviRoObject.z = !TelviRoObject.z;
    }
  }

  private NumberOfGroupsLicenseInterceptor getDelegate ()
  {
    return delegate;
  }

  public void before(Method method, Object[] arguments, Object target) throws Throwable {
    getDelegate().before(method, arguments, target);
  }

  public void afterReturning(Object returnObject, Method method, Object[] arguments, Object target) throws Throwable {
    getDelegate().afterReturning(returnObject, method, arguments, target);
  }

  public void setApplicationContext (ApplicationContext context) throws BeansException {
    getDelegate().setApplicationContext(context);
  }
}
