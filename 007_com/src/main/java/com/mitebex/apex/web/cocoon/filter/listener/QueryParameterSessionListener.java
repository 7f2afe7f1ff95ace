/*
 * Tells the HttpQueryCryptor bean to drop the key and stored query data for a session when that
 * HTTP session is destroyed. Session creation is ignored. The cryptor is looked up by bean name in
 * the root web application context on first use and then cached.
 */
package com.mitebex.apex.web.cocoon.filter.listener;

import com.mitebex.apex.web.cocoon.filter.query.HttpQueryCryptor;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * This class is used to cleanup allocated resources once the session is destroyed.
 * This will be utilized during HTTP query parameter encryption.
 */
public class QueryParameterSessionListener 	// NOSONAR
													implements HttpSessionListener {
	protected final Log logger = LogFactory.getLog(getClass());
	private String httpQueryCryptorBeanName;
	/**
	 * Cached after the first lookup. Changing the bean name afterwards does not trigger a new
	 * lookup.
	 */
	private HttpQueryCryptor delegate;

	public QueryParameterSessionListener() {
		// Default bean name. It can be changed through the setter up until the first session is
		// destroyed.
		setHttpQueryCryptorBeanName("httpQueryCryptor");
	}

	/**
	 * Gets httpQueryCryptorBeanName.
	 *
	 * @return the httpQueryCryptorBeanName
	 */
	public String getHttpQueryCryptorBeanName() {
		return httpQueryCryptorBeanName;
	}

	/**
	 * Sets httpQueryCryptorBeanName to the specified value.
	 *
	 * @param theHttpQueryCryptorBeanName
	 *            the httpQueryCryptorBeanName to set
	 */
	public void setHttpQueryCryptorBeanName(String theHttpQueryCryptorBeanName) {
		httpQueryCryptorBeanName = theHttpQueryCryptorBeanName;
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent sessionEvt) {
		String sessionID = sessionEvt.getSession().getId();
		// Uses the destroyed session's servlet context to find the root context. The lookup throws
		// if the context or a bean of that name and type is missing.
		HttpQueryCryptor cryptor = getHttpQueryCryptorBean(sessionEvt.getSession().getServletContext());

		logger.debug("Clearing info for session: " + sessionID);

		// The cryptor removes per-session entries only here, so skipping this call would leave
		// each session's key and stored data in its map.
		cryptor.clearSessionInfo(sessionID);
	}

	@Override
	public void sessionCreated(HttpSessionEvent sessionEvt) { //NOPMD -- intentionally empty
		// Intentionally Empty
	}

	private HttpQueryCryptor getHttpQueryCryptorBean(ServletContext context) {
		// Not synchronized. Two first calls at once may both look up the bean, and both receive it
		// from the same context.
		if (delegate == null) {
			logger.debug("Getting HttpQueryCryptor for QueryParameterSessionListener");
			WebApplicationContext wac = WebApplicationContextUtils
					.getRequiredWebApplicationContext(context);
			delegate = wac.getBean(getHttpQueryCryptorBeanName(), HttpQueryCryptor.class);
		}
		return delegate;
	}

}
