package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.URLAliasDAO;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.alias.URLAlias;
import com.mitebex.apex.model.alias.URLAliasImpl;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.hibernate.Query;

public class URLAliasDAOImpl extends GenericDAOImpl<URLAlias, Long>
		implements URLAliasDAO {

	/** The default maximum number of iterations used to generate a unique key */
	private final static int DEFAULT_MAX_KEY_ITERATIONS 						= 100;
	
	/** The default static url alias context used to prevent clashing mappings */
	private final static String URL_ALIAS_CONTEXT 								= "/mg/ua/";
	
	/** Base query for URL aliases */
	private final static String QUERY_URL_ALIAS									= "FROM com.mitebex.apex.model.alias.URLAliasImpl as alias ";
	
	/** Query for finding an alias by identification number */
	private final static String QUERY_URL_ALIAS_BY_ID							= QUERY_URL_ALIAS + " WHERE alias.id = :id";
	
	/** Query for finding an alias by key */
	private final static String QUERY_URL_ALIAS_BY_KEY							= QUERY_URL_ALIAS + " WHERE alias.key = :key";
	
	/** Count query for all aliases */
	private final static String COUNT_QUERY_URL_ALIAS							= "SELECT count(alias) " + QUERY_URL_ALIAS;

	/** Count query for checking if any alias exist with the same key */
	private final static String COUNT_QUERY_URL_ALIAS_NAME_EXISTS_BY_KEY		= "SELECT count(alias) " + QUERY_URL_ALIAS + " WHERE alias.key = :key AND alias.id != :id";

	/** Query for deleting expired aliases by the currentDate */
	private final static String DELETE_EXPIRED_ALIASES							= "DELETE com.mitebex.apex.model.alias.URLAliasImpl as alias " +
																				  "WHERE alias.expiryDate < :currentDate ";

	// ATTRIBUTES
	private final LogProxy logProxy 											= new LogProxy(getClass());
	/**
	 * Default upper bound for the retry loop in saveOrUpdate.
	 */
	private int maxKeyIterations 												= DEFAULT_MAX_KEY_ITERATIONS;
	/**
	 * Length passed to the random key generator; shorter keys make collisions and retries more
	 * likely.
	 */
	private int aliasKeySize 													= 6;
	private String urlAliasContext 												= URL_ALIAS_CONTEXT;
	
	
	public URLAliasDAOImpl() {
		// Do Nothing
	}
	
	/**
	 * Saves or updates the specified {@code URLAlias} to the DB.
	 * 
	 * This will continue to generate keys, until one is found that
	 * does not already exist in the system, or we have exceeded
	 * the maximum key iteration limit.
	 */
	public void saveOrUpdate(URLAlias alias) {
		
		// Cast our alias to the implementation
		URLAliasImpl urlAlias = (URLAliasImpl) alias;
		// A stored alias keeps its key; a fresh random key is generated only when it has none.
		String key = (urlAlias.getId() != 0 && !StringUtility.isEmptyString(urlAlias.getKey()))
				? urlAlias.getKey() : StringUtility.generateRandomAliasKey(getAliasKeySize());
		int cnt = 0;
		
		// Loop trying to find an unique key until we've exceeded
		// the max iteration limit
		while (!isURLAliasKeyUnique(key, urlAlias.getId())) {
			// With the default limit of 100 this check passes until cnt reaches 101, so up to 102
			// keys are tried before the exception is thrown.
			if (cnt > getMaxKeyIterations()) {
				throw new TelviRoDatabaseException("Unable to generate a unique key for the URL alias: " + alias.getTargetUrl());
			}
			key = StringUtility.generateRandomAliasKey(getAliasKeySize());
			cnt++;
		}
		
		// The DAO's configured context always overwrites whatever context the alias carried, so
		// every saved alias shares this one partition.
		urlAlias.setUrlAliasContext(getUrlAliasContext());
		urlAlias.setKey(key);
		
		// The key and context must be set before the save so they are written in the same
		// operation.
		super.saveOrUpdate(alias);
	}

	/**
	 * Get a URLAlias using the domain identifier
	 */
	public URLAlias getURLAlias(Long id) {
		Query query = getSession().createQuery(QUERY_URL_ALIAS_BY_ID);
		query.setParameter("id", id);
		return (URLAlias) query.uniqueResult();
	}

	/**
	 * Get a URLAlias using the URI friendly alias key
	 */
	public URLAlias getURLAlias(String key) {
		Query query = getSession().createQuery(QUERY_URL_ALIAS_BY_KEY);
		query.setParameter("key", key);
		return (URLAlias) query.uniqueResult();
	}
	
	/**
	 * Determine if an alias exists in the system already with the same key.
	 * 
	 * Optionally we can specify an id to exclude any alias which we would
	 * consider updating 
	 * 
	 * @return true if when looking for an existing key, 
	 * 		   we receive 0 results; false otherwise
	 */
	public boolean isURLAliasKeyUnique(String key, Long id) {
		boolean result = true;
		
		// An empty key is rejected before querying, so callers never get "unique" for a blank key.
		if (StringUtility.isEmptyString(key)) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ATTRIBUTE));
		}
		
		// Always make sure there is some ID
		if (id == null) {
			// Binding null would make "alias.id != :id" unknown for every row in SQL, so the count
			// would always be zero and every key would look unique.
			id = 0L;
		}
		
		Query query = getSession().createQuery(COUNT_QUERY_URL_ALIAS_NAME_EXISTS_BY_KEY);			
		query.setParameter("key", key);	
		query.setParameter("id", id);
		
		Long uniqueResult = (Long) query.uniqueResult();
		// A null count is treated as no match, so the key is reported unique.
		if (uniqueResult != null && uniqueResult != 0L) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Delete the expired aliases from the system
	 */
	public void deleteExpiredAliases() {

		// Current time, used as the expiry cutoff
		Calendar cal = Calendar.getInstance();
		// The time zone does not change getTime(); the cutoff is the current instant either way.
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date currentTime = cal.getTime();
		
		Query query = getSession().createQuery(DELETE_EXPIRED_ALIASES);
		query.setParameter("currentDate", new Timestamp(currentTime.getTime()));
		
		// This bulk HQL delete runs directly in the database, so alias instances already loaded in
		// the session are not updated or removed.
		query.executeUpdate();
	}
	
	/**
	 * Log Proxy
	 */
	private LogProxy getLogProxy() {
		return logProxy;
	}

	/**
	 * The maximum iterations used when we are trying to 
	 * generate a unique key
	 *
	 * @return the maxKeyIterations
	 */
	public int getMaxKeyIterations() {
		return maxKeyIterations;
	}

	/**
	 * The maximum iterations used when we are trying to 
	 * generate a unique key
	 * 
	 * @param maxKeyIterations the maxKeyIterations to set
	 */
	public void setMaxKeyIterations(int maxKeyIterations) {
		this.maxKeyIterations = maxKeyIterations;
	}

	/**
	 * The key size used by any alias when the key is auto generated
	 * 
	 * @return the aliasKeySize
	 */
	public int getAliasKeySize() {
		return aliasKeySize;
	}

	/**
	 * The key size used by any alias when the key is auto generated
	 * 
	 * @param aliasKeySize the aliasKeySize to set
	 */
	public void setAliasKeySize(int aliasKeySize) {
		this.aliasKeySize = aliasKeySize;
	}

	/**
	 * Optional property for assisting with global application URL aliases
	 * 
	 * The intent of this property is to partition the urlAlias paths for the
	 * sole purpose of preventing any clash existing with already established
	 * mappings.
	 *
	 * @return the urlAliasContext
	 */
	public String getUrlAliasContext() {
		return urlAliasContext;
	}

	/**
	 * Optional property for assisting with global application URL aliases
	 * 
	 * The intent of this property is to partition the urlAlias paths for the
	 * sole purpose of preventing any clash existing with already established
	 * mappings.
	 * 
	 * @param urlAliasContext the urlAliasContext to set
	 */
	public void setUrlAliasContext(String urlAliasContext) {
		this.urlAliasContext = urlAliasContext;
		
		// The checks test the argument, so "mg/ua" becomes "/mg/ua/" and a value already framed by
		// slashes is kept as is. A null argument throws here.
		if (!urlAliasContext.startsWith("/")) {
			this.urlAliasContext = "/" + this.urlAliasContext;
		}
		
		if (!urlAliasContext.endsWith("/")) {
			this.urlAliasContext += "/" ;
		}
	}
}
