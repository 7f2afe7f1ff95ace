/*
 * Extends Spring's open-session-in-view filter so that the Hibernate session opened for a request
 * has Hibernate filters enabled. The filter names come from a HibernateInterceptor bean, looked up
 * by name in the web application context. getSession opens the session, switches it to manual
 * flush and enables the filters. closeSession disables the same filters and then releases the
 * session. With no bean name set, only the manual flush mode differs from the base behaviour.
 */
package com.mitebex.apex.web.cocoon.filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.orm.hibernate3.HibernateInterceptor;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * This class is an extension of Springs OpenSessionInView filter.
 * It allows enabling Hibernate filters for Hibernate queries
 * if HibernateInterceptor enabled filters for query execution.
 * Filter names are closely related with HibernateInterceptor
 */
public class OpenSessionInViewFilter 	// NOSONAR
									extends	org.springframework.orm.hibernate3.support.OpenSessionInViewFilter {
	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Null turns off filter handling. Otherwise it must name a bean that can be cast to
	 * HibernateInterceptor, or the cast fails when a session is opened.
	 */
	private String filterInterceptorBeanName;

	/**
	 * Gets filterInterceptorBeanName.
	 *
	 * @return the filterInterceptorBeanName
	 */
	public String getFilterInterceptorBeanName() {
		return filterInterceptorBeanName;
	}

	/**
	 * Sets filterInterceptorBeanName to the specified value.
	 *
	 * @param theFilterInterceptorBeanName
	 *            the filterInterceptorBeanName to set
	 */
	public void setFilterInterceptorBeanName(String theFilterInterceptorBeanName) {
		filterInterceptorBeanName = theFilterInterceptorBeanName;
	}

	/**
	 * Looks up the context and bean on every call rather than caching them.
	 * getRequiredWebApplicationContext throws if no root context is registered. A null filter-name
	 * array enables nothing.
	 */
	private Session enableFilters(Session session) {
		if (getFilterInterceptorBeanName() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Enabling filters for OpenSessionInViewFilter");
			}
			WebApplicationContext wac = WebApplicationContextUtils
					.getRequiredWebApplicationContext(getServletContext());
			HibernateInterceptor interceptor = (HibernateInterceptor) wac
					.getBean(getFilterInterceptorBeanName());

			String[] filterNames = interceptor.getFilterNames();

			if (filterNames != null) {
				for (int i = 0; i < filterNames.length; i++) {
					session.enableFilter(filterNames[i]);
				}
			}
		}
		return session;
	}

	/**
	 * Mirrors enableFilters but disables each name. It reads the names from the interceptor again,
	 * so it relies on the interceptor returning the same names it returned at open time.
	 */
	private Session disableFilters(Session session) {
		if (getFilterInterceptorBeanName() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Enabling filters for OpenSessionInViewFilter");
			}
			WebApplicationContext wac = WebApplicationContextUtils
					.getRequiredWebApplicationContext(getServletContext());
			HibernateInterceptor interceptor = (HibernateInterceptor) wac
					.getBean(getFilterInterceptorBeanName());

			String[] filterNames = interceptor.getFilterNames();

			if (filterNames != null) {
				for (int i = 0; i < filterNames.length; i++) {
					session.disableFilter(filterNames[i]);
				}
			}
		}
		return session;
	}

	@Override
	protected Session getSession(SessionFactory sessionFactory)
			throws DataAccessResourceFailureException {
		// Passing true lets SessionFactoryUtils create a new session when none is bound to the
		// current thread.
		Session session = SessionFactoryUtils.getSession(
				sessionFactory, true);
		// With MANUAL flush, changes made while the request is served are written only when
		// something flushes explicitly.
		session.setFlushMode(FlushMode.MANUAL);
		return enableFilters(session);
	}

	@Override
	protected void closeSession(Session session, SessionFactory sessionFactory) {
		// Filters are switched off before the session is handed to SessionFactoryUtils for
		// release.
		disableFilters(session);
		SessionFactoryUtils.releaseSession(session, sessionFactory);
	}
}
