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

/**
 * The default implementation of the URL Alias DAO.
 */
public class URLAliasDAOImpl extends GenericDAOImpl<URLAlias, Long> implements URLAliasDAO {
	
	/**
	 * Default number of extra attempts to generate a unique alias key.
	 */
	private static final int DEFAULT_MAX_KEY_ITERATIONS = 100;

	/**
	 * Returns all URL aliases.
	 */
	private static final String QUERY_URL_ALIAS = "FROM com.mitebex.apex.model.alias.URLAliasImpl as alias ";

	/**
	 * Returns the alias by the unique id.
	 */
	private static final String QUERY_URL_ALIAS_BY_ID = "FROM com.mitebex.apex.model.alias.URLAliasImpl as alias "
			+ " WHERE alias.id = :id";

	/**
	 * Returns the alias whose key matches either the given key or its unescaped form.
	 */
	private static final String QUERY_URL_ALIAS_BY_KEY = "FROM com.mitebex.apex.model.alias.URLAliasImpl as alias "
			+ " WHERE alias.key in (:key, :unescapedKey) ";

	/**
	 * Returns the count of the entire set of URL Aliases.
	 */
	private static final String COUNT_QUERY_URL_ALIAS = "SELECT count(alias) "
			+ "FROM com.mitebex.apex.model.alias.URLAliasImpl as alias ";

	/**
	 * Counts the other aliases that use the given key.
	 */
	private static final String COUNT_QUERY_URL_ALIAS_NAME_EXISTS_BY_KEY = "SELECT count(alias) "
			+ "FROM com.mitebex.apex.model.alias.URLAliasImpl as alias "
			+ " WHERE alias.key = :key AND alias.id != :id";

	/**
	 * Deletes the expired URL Aliases.
	 */
	private static final String DELETE_EXPIRED_ALIASES = "DELETE com.mitebex.apex.model.alias.URLAliasImpl as alias "
			+ "WHERE alias.expiryDate < :currentDate ";

	/**
	 * The proxy used for logging.
	 */
	private final LogProxy logProxy = new LogProxy(getClass());

	/**
	 * The maximum number of iterations to attempt when creating a URL alias. This is a configurable value.
	 */
	private int maxKeyIterations = DEFAULT_MAX_KEY_ITERATIONS;


	/**
	 * Controls the size of the generated key for new URLAlias objects; may be overridden via configuration
	 */
	private int aliasKeySize = 6;

	/**
	 * Controls the context root for MobileGateway; may be overridden via configuration
	 */
	private String mobilegatewayContextPath = "/mg/ua/";
	
	/**
	 * Controls the context root for TelviRo; may be overridden via configuration
	 */
	private String telviroContextPath = "/telviro/ua/";
	
	/**
	 * @see com.mitebex.apex.dao.URLAliasDAO#saveOrUpdate(com.mitebex.apex.model.alias.URLAlias)
	 */
	public void saveOrUpdate(URLAlias alias) {
		
		URLAliasImpl urlAlias = (URLAliasImpl)alias;
		
		String key = StringUtility.generateRandomAliasKey(aliasKeySize);
		int cnt = 0;
		
		// The first key is followed by up to maxKeyIterations + 1 regenerated ones. With the
		// default 100, that is 102 keys tried before this throws.
		while (!isURLAliasKeyUnique(key, urlAlias.getId())) {
			
			// cnt counts keys already regenerated, so the limit trips only after more than
			// maxKeyIterations of them have also been taken.
			if (cnt > maxKeyIterations) {
				throw new TelviRoDatabaseException("Unable to generate a unique key for the URL alias: "
						+ alias.getTargetUrl());
			}
			
			key = StringUtility.generateRandomAliasKey(aliasKeySize);
			
			cnt++;
			
		} // end the loop
		
		// An alias with no context gets the MobileGateway path.
		if (StringUtility.isEmptyString(urlAlias.getUrlAliasContext())) {
			urlAlias.setUrlAliasContext(this.mobilegatewayContextPath);
		} 
			
		// Every save, an update included, replaces the key with a freshly generated one.
		urlAlias.setKey(key);
		super.saveOrUpdate(alias);

	}  // end method saveOrUpdate()

	
	/**
	 * @see com.mitebex.apex.dao.URLAliasDAO#getURLAlias(java.lang.Long)
	 */
	public URLAlias getURLAlias(Long id) {
		
		final Query query = getSession().createQuery(QUERY_URL_ALIAS_BY_ID);
		query.setParameter("id", id);
		final URLAlias result = (URLAlias)query.uniqueResult();
		return result;
		
	}  // end method getURLAlias()

	
	/**
	 * @see com.mitebex.apex.dao.URLAliasDAO#getURLAlias(java.lang.String)
	 */
	public URLAlias getURLAlias(String key) {

		// matches either the given key or the key with an encoded ; unescaped
		final Query query = getSession().createQuery(QUERY_URL_ALIAS_BY_KEY);
		query.setParameter("key", key);
		// A key whose semicolon arrived percent-encoded still matches, e.g. "ab%3Bc" also looks up
		// "ab;c". uniqueResult expects at most one matching row.
		query.setParameter("unescapedKey", key.replaceAll("%3B", ";"));

		final URLAlias result = (URLAlias)query.uniqueResult();
		return result;
		
	}  // end method getURLAlias()

	
	/**
	 * @see com.mitebex.apex.dao.URLAliasDAO#isURLAliasKeyUnique(java.lang.String, java.lang.Long)
	 */
	public boolean isURLAliasKeyUnique(String key, Long id) {
		
		// An empty key is rejected before any query runs.
		if (StringUtility.isEmptyString(key)) {
			throw new TelviRoInvalidDataException(logProxy.logString(LogMessages.INVALID_ATTRIBUTE));
		}
		
		// A new alias has no id yet, so 0 is bound instead. Every alias holding the key is then
		// counted, except one with id 0.
		if (id == null) {
			id = 0L;
		}
		
		final Query query = getSession().createQuery(COUNT_QUERY_URL_ALIAS_NAME_EXISTS_BY_KEY);
		query.setParameter("key", key);
		query.setParameter("id", id);
		final Long result = (Long)query.uniqueResult();
		boolean isUnique = true;
		
		// The key is unique only when no other alias holds it.
		if (result != null && result > 0) {
			isUnique = false;
		} 
		
		return isUnique;
		
	}  // end method isURLAliasKeyUnique ()


	/**
	 * @see com.mitebex.apex.dao.URLAliasDAO#deleteExpiredAliases()
	 */
	public void deleteExpiredAliases() {
	
		final Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		final Date currentTime = cal.getTime();
		
		Query query = getSession().createQuery(DELETE_EXPIRED_ALIASES);
		query.setParameter("currentDate", new Timestamp(currentTime.getTime()));
		// The bulk delete runs directly in the database. URLAlias objects already loaded in the
		// session are not changed by it.
		query.executeUpdate();
	}  // end method deleteExpiredAliases()


	/**
	 * The number of times to try to get a unique key for inserting into the URL Alias table.
	 */
	public int getMaxKeyIterations() {
		return maxKeyIterations;
	}


	/**
	 * The number of times to try to get a unique key for inserting into the URL Alias table.
	 */
	public void setMaxKeyIterations(int maxKeyIterations) {
		this.maxKeyIterations = maxKeyIterations;
	}

	public int getAliasKeySize() {
		return aliasKeySize;
	}
	
	public void setAliasKeySize(int aliasKeySize) {
		this.aliasKeySize = aliasKeySize;
	}
	
	
	public String getMobilegatewayContextPath() {
		return mobilegatewayContextPath;
	}

	public void setMobilegatewayContextPath(String mobilegatewayContextPath) {
		this.mobilegatewayContextPath = mobilegatewayContextPath;
		
		// The path is made to begin and end with a slash, e.g. "mg/ua" becomes "/mg/ua/". The
		// endsWith check reads the argument, and "/" is added to the field.
		if (!mobilegatewayContextPath.startsWith("/")) {
			this.mobilegatewayContextPath = "/" + this.mobilegatewayContextPath;
		}
		
		if (!mobilegatewayContextPath.endsWith("/")) {
			this.mobilegatewayContextPath += "/";
		}
	}

	/**
	 * @return the telviroContextPath
	 */
	public String getTelviroContextPath() {
		return telviroContextPath;
	}


	/**
	 * @param telviroContextPath the telviroContextPath to set
	 */
	public void setTelviroContextPath(String telviroContextPath) {
		this.telviroContextPath = telviroContextPath;
		
		// Same normalisation as the MobileGateway path, e.g. "telviro/ua" becomes
		// "/telviro/ua/".
		if (!telviroContextPath.startsWith("/")) {
			this.telviroContextPath = "/" + this.telviroContextPath;
		}
		
		if (!telviroContextPath.endsWith("/")) {
			this.telviroContextPath += "/";
		}
	}


}
