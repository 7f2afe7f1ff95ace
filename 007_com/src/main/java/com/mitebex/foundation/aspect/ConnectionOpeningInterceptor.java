/*
 * Hibernate interceptor that asks for the session's JDBC connection before the call proceeds, but
 * only when the session is part of a Spring-managed transaction. It does not call the superclass
 * invoke.
 */
package com.mitebex.foundation.aspect;

import org.aopalliance.intercept.MethodInvocation;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateInterceptor;
import org.springframework.orm.hibernate3.SessionFactoryUtils;

public class ConnectionOpeningInterceptor extends HibernateInterceptor{
	public Object invoke(MethodInvocation invocation) throws Throwable{
		Session session = getSession();
		if(SessionFactoryUtils.isSessionTransactional(session, getSessionFactory())){
			session.connection();
		}
		
		return invocation.proceed();
	}
}
