/*
 * Runs the call through HibernateInterceptor's normal handling, then flushes the session if one
 * exists and is still open, and returns the call's result. If the call throws, the flush is
 * skipped.
 */
package com.mitebex.foundation.aspect;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.orm.hibernate3.HibernateInterceptor;

public class FlushOnCompletionInterceptor extends HibernateInterceptor
{
	/* (non-Javadoc)
	 * @see org.springframework.orm.hibernate3.HibernateInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
	 */
	public Object invoke(MethodInvocation invocation) throws Throwable
	{
		Object _object = super.invoke(invocation);
		if ((getSession() != null) && (getSession().isOpen()==true))
		{
			getSession().flush();						
		}
		return _object;
	}

}
