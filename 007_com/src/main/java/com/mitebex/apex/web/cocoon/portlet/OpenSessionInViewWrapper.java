package com.mitebex.apex.web.cocoon.portlet;

import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.orm.hibernate3.HibernateInterceptor;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Opens a Hibernate session before a request and releases it afterwards. State is kept per thread,
 * so one instance can serve concurrent requests. before and after must be called in pairs on the
 * same thread.
 */
public class OpenSessionInViewWrapper {
	/**
	 * Default name of the Spring bean which defines the Hibernate <code>SessionFactory</code>.
	 */
	public static final String DEFAULT_SESSION_FACTORY_BEAN_NAME = "sessionFactory";
	private String sessionFactoryBeanName = DEFAULT_SESSION_FACTORY_BEAN_NAME;
	private boolean singleSession = true;


	/**
	 * Default name of the Spring bean which defines the collection of
	 * Hibernate <code>org.hibernate.Filter</code> objects which should be
	 * applied to every request.
	 */
	public static final String DEFAULT_FILTER_INTERCEPTOR_BEAN_NAME = "excludeAllDeletedEntitiesInterceptor";

	/**
	 * Name of the Spring bean which defines the collection of
	 * Hibernate <code>org.hibernate.Filter</code> objects
	 * which should be applied to every request.
	 */
	private String filterInterceptorBeanName;
	
	/**
	 * Instance variables are stored in a structure to ensure that they are thread safe.
	 */
	private class ThreadData {
		/**
		 * True when a session or deferred close was already active for this factory on this
		 * thread. In that case cleanup leaves it to whoever set it up.
		 */
		private boolean participate;
		private Session session;
		private SessionFactory sessionFactory;
	}

	/**
     * Stores instances of ThreadData per request thread.
     */
    private static ThreadLocal<ThreadData> threadDataHolder = new ThreadLocal();

    /**
 	 * Initiate the resource and set up a session that may participate in tx.
 	 * 
 	 * @param wac ApplicationContext; spring ApplicationContext holding the session factory.
 	 */
	public void before(ApplicationContext wac) {
		ThreadData td = getThreadData();
		
		// A second before on the same thread, with no after in between, reuses what is already set
		// up.
		if (td.session != null || td.participate || (!isSingleSession() && td.sessionFactory != null)) {
			return;
		}
		else setupSession(wac, td);
	}

	/**
	 * Sets up a session that may participate in a tx.
	 * 
	 * @param wac ApplicationContext
	 * @param td ThreadData
	 */
	private void setupSession(ApplicationContext wac, ThreadData td) {
		td.sessionFactory = lookupSessionFactory(wac);
		td.session = null;
		td.participate = false;
		
		if (isSingleSession()) {
			// single session mode
			if (TransactionSynchronizationManager.hasResource(td.sessionFactory)) {
				td.participate = true;
			}
			else {
				td.session = getSession(wac, td.sessionFactory);
				// Binding the holder lets SessionFactoryUtils and Spring's Hibernate support on
				// this thread find this same session.
				TransactionSynchronizationManager.bindResource(td.sessionFactory, new SessionHolder(td.session));
			}
		}
		else {
			if (SessionFactoryUtils.isDeferredCloseActive(td.sessionFactory)) {
				td.participate = true;
			}
			else {
				// In deferred mode each data access gets its own session. These are held until
				// processDeferredClose runs in after.
				SessionFactoryUtils.initDeferredClose(td.sessionFactory);
			}
		}
	}

	/**
 	 * Releases the session set up by before and clears the state of the current thread.
 	 * 
	 * @param wac ApplicationContext; spring ApplicationContext holding the session factory.
	 */
	public void after(ApplicationContext wac) {
		ThreadData td = getThreadDataNoCreate();
		if (td == null) {					// this means that there was never td created for this threadlocal var
			return;
		}
		cleanupSession(wac, td);
		threadDataHolder.set(null);				// clear the per-thread state
	}

	private void cleanupSession(ApplicationContext wac, ThreadData td) {
		if (!td.participate) {
			if (isSingleSession()) {
				// single session mode
				try {
					// Unbinding comes first, so the thread never keeps a holder for a session that
					// is being closed, even if closing throws.
					TransactionSynchronizationManager.unbindResource(td.sessionFactory);
					closeSession(wac, td.session, td.sessionFactory);
				} catch (RuntimeException re) {
					// logged by the ExceptionLogging aspect
				}
			}
			else {
				// deferred close mode
				SessionFactoryUtils.processDeferredClose(td.sessionFactory);
			}
		}		
	}

	
    private ThreadData getThreadData()
	{
		ThreadData td = threadDataHolder.get();

		// Created on first use in before. after removes it again, so each request starts with
		// fresh state.
		if (td == null)
		{
			td = new ThreadData();
			td.session = null;
			td.sessionFactory = null;
			threadDataHolder.set(td);
		}
		return td;
	}

    private ThreadData getThreadDataNoCreate() {
        // Returns null when before never ran on this thread or after has already cleared it.
        return threadDataHolder.get();
    }
    
	
	/**
	 * Set the name of the Spring bean which defines the Hibernate SessionFactory.
	 * Default is "sessionFactory".
	 * 
	 * @param sessionFactoryBeanName
	 */
	public void setSessionFactoryBeanName(String sessionFactoryBeanName) {
		this.sessionFactoryBeanName = sessionFactoryBeanName;
	}

	/**
	 * Return the name of the Spring bean which defines the Hibernate SessionFactory.
	 */
	protected String getSessionFactoryBeanName() {
		return this.sessionFactoryBeanName;
	}

	/**
	 * Set whether to use a single session for each request. Default is "true".
	 * 
	 */
	public void setSingleSession(boolean singleSession) {
		this.singleSession = singleSession;
	}

	/**
	 * Return whether to use a single session for each request.
	 */
	protected boolean isSingleSession() {
		return this.singleSession;
	}


	/**
	 * Look up the session factory in the given Spring application context.
	 *  
	 * @param wac ApplicationContext
	 * @return SessionFactory the bean named by getSessionFactoryBeanName()
	 */
	protected SessionFactory lookupSessionFactory(ApplicationContext wac) {
		// Throws if no bean of that name exists or if it is not a SessionFactory.
		return wac.getBean(getSessionFactoryBeanName(), SessionFactory.class);
	}

	/**
	 * Get a Hibernate Session for the current request.
	 * 
	 * @param wac ApplicationContext
	 * @param sessionFactory SessionFactory
	 * @return Session 
	 * @throws DataAccessResourceFailureException
	 * @see org.springframework.orm.hibernate3.SessionFactoryUtils#getSession(SessionFactory, boolean)
	 */
	protected Session getSession(ApplicationContext wac, SessionFactory sessionFactory)
																throws DataAccessResourceFailureException {
		// allowCreate is true, so a new session is opened when none is bound.
		Session session = SessionFactoryUtils.getSession(sessionFactory, true);
		// With MANUAL flush mode, nothing is written to the database unless something flushes the
		// session explicitly.
		session.setFlushMode(FlushMode.MANUAL);
		
		return enableFilters(wac, session);
	}

	/**
	 * Close the Hibernate Session for the current request.
	 * @param wac ApplicationContext
	 * @param session Session
	 * @param sessionFactory SessionFactory
	 */
	protected void closeSession(ApplicationContext wac, Session session, SessionFactory sessionFactory) {
		// Filters are disabled before the session is released, mirroring enableFilters when it was
		// opened.
		disableFilters(wac, session);
		SessionFactoryUtils.releaseSession(session, sessionFactory);
	}

		/**
	 * Returns the name of the Spring bean which defines the collection
	 * of Hibernate <code>org.hibernate.Filter</code> objects which should
	 * be applied to
	 * every request.  These are enabled on the
	 * <code>Session</code> while the request is processed.
	 * 
	 * @return the bean name
	 */
	public String getFilterInterceptorBeanName() {
		return this.filterInterceptorBeanName;
	}

	/**
	 * Sets the name of the Spring bean which defines the collection
	 * of Hibernate <code>org.hibernate.Filter</code> objects which should
	 * be applied to
	 * every request.  These are enabled on the
	 * <code>Session</code> while the request is processed.
	 * 
	 * @param filterInterceptorBeanName the bean name
	 */
	public void setFilterInterceptorBeanName(String filterInterceptorBeanName) {
		this.filterInterceptorBeanName = filterInterceptorBeanName;
	}

	/**
	 * Enable the Hibernate filters named by the filter interceptor bean.
	 * 
	 * @param wac ApplicationContext
	 * @param session Session
	 */
	private Session enableFilters(ApplicationContext wac, Session session) {
		// A null bean name enables no filters. The named bean must be a HibernateInterceptor, or
		// the cast throws ClassCastException.
		if ( getFilterInterceptorBeanName() != null ) {
			HibernateInterceptor hi = ( HibernateInterceptor ) wac
			.getBean( getFilterInterceptorBeanName() );
			String[] filters = hi.getFilterNames();
			if ( filters != null ) {
				for ( String filterName : filters ) {
					session.enableFilter( filterName );
				}
			}
		}
		return session;
	}

	/**
	 * Disable the Hibernate filters named by the filter interceptor bean.
	 * 
	 * @param wac ApplicationContext
	 * @param session Session
	 */
	private Session disableFilters(ApplicationContext wac, Session session) {
		if ( getFilterInterceptorBeanName() != null ) {
			HibernateInterceptor hi = ( HibernateInterceptor ) wac
			.getBean( getFilterInterceptorBeanName() );
			String[] filters = hi.getFilterNames();
			if ( filters != null ) {
				for ( String filterName : filters ) {
					session.disableFilter( filterName );
				}
			}
		}
		return session;
	}

}
