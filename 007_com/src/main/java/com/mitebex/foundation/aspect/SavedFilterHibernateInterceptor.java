package com.mitebex.foundation.aspect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aopalliance.intercept.MethodInvocation;
import org.hibernate.Session;
import org.hibernate.impl.SessionImpl;
import org.springframework.orm.hibernate3.HibernateInterceptor;

/**
 * A class extending org.springframework.orm.hibernate3.HibernateInterceptor.
 * It remembers the filters enabled on the session before the invocation
 * and turns them back on again after it returns.
 */
public class SavedFilterHibernateInterceptor extends HibernateInterceptor
{

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable
	{

		List filterNames = new ArrayList();
		Session session = getSession();
		if(session instanceof SessionImpl)
		{
			for(Iterator it = ((SessionImpl)session).getEnabledFilters().entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry)it.next();
				filterNames.add((String)entry.getKey());
			}
		}
		Object retValue = super.invoke(invocation);
		for(Iterator it = filterNames.iterator(); it.hasNext();)
		{
			session.enableFilter((String)it.next());
		}
		
		return retValue;
	}

}
