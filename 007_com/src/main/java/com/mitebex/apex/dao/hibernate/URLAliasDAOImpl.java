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

public class URLAliasDAOImpl extends GenericDAOImpl<URLAlias, Long> implements URLAliasDAO {

    /**
     * Creates a logger for this class
     */
    private final LogProxy logProxy = new LogProxy(getClass());

    /**
     * The default max number of iterations to attempt to generate a unique alias key
     */
    private static final int DEFAULT_MAX_KEY_ITERATIONS = 100;

    /**
     * The url alias context to use for this data access object
     */
    private final static String URL_ALIAS_CONTEXT = "";

    /**
     * The query used to select all url alias objects.
     */
    private static final String QUERY_URL_ALIAS = "";

    /**
     * The query used to select a url alias object by ID.
     */
    private static final String QUERY_URL_ALIAS_BY_ID = "";

    /**
     * The query to select a url alias by the unique alias key.
     */
    private static final String QUERY_URL_ALIAS_BY_KEY = "";

    /**
     * The maximum number of keys to iterate over while trying to generate
     * a unique alias key.
     */
    private int maxKeyIterations = DEFAULT_MAX_KEY_ITERATIONS;

    /**
     * The query to count url alias rows.
     */
    private static final String COUNT_QUERY_URL_ALIAS = "";

    /**
     * The query to count the rows, other than the given one, that use the given alias key.
     */
    private static final String COUNT_QUERY_URL_ALIAS_NAME_EXISTS_BY_KEY = "";

    /**
     * The alias key length used when generating a default url alias
     */
    private int aliasKeySize = 6;

    /**
     * The query string to delete expired alias objects.
     */
    private static final String DELETE_EXPIRED_ALIASES = "";

    /**
     * The context to use for the url alias
     */
    private String urlAliasContext = URL_ALIAS_CONTEXT;


    /**
     * Saves or updates this URLAlias object.
     *
     * @param urlAlias The URLAlias object.
     */
    @Override
    public void saveOrUpdate(URLAlias urlAlias) {
        URLAliasImpl aliasImpl = (URLAliasImpl)urlAlias;
        String aliasKey = (aliasImpl.getId() != 0 && !StringUtility.isEmptyString(aliasImpl.getKey()))
            ? aliasImpl.getKey() : StringUtility.generateRandomAliasKey(getAliasKeySize());
        int counter = 0;

        // See if the current generated alias key is unique.
        while (!isURLAliasKeyUnique(aliasKey, aliasImpl.getId())) {
            // The current alias key is not unique. Keep trying until we
            // get a unique key or until the number of iterations has reached
            // the maximum number of iterations allowed.
            if (counter > getMaxKeyIterations()) {
                throw new TelviRoDatabaseException("" + urlAlias.getTargetUrl());
            }
            else {
                aliasKey =
                    StringUtility.generateRandomAliasKey(getAliasKeySize());

                // increment the main iteration counter; if it gets too high,
                // we stop trying to create a unique key and simply throw an
                // exception!
                counter++;
            }
        }

        aliasImpl.setUrlAliasContext(getUrlAliasContext());
        aliasImpl.setKey(aliasKey);
        super.saveOrUpdate(urlAlias);
    }

    /**
     * Retrieves the URLAlias object identified by the given alias ID.
     *
     * @param aliasId The alias ID.
     * @return The URLAlias object or null if not found.
     */
    @Override
    public URLAlias getURLAlias(Long aliasId) {
        Query query = getSession().createQuery(QUERY_URL_ALIAS_BY_ID);
        query.setParameter("", aliasId);

        return (URLAlias)query.uniqueResult();
    }

    /**
     * Return the url alias represented by the given key.
     *
     * @param key The unique key associated with the <code>URLAlias</code>.
     * @return The URL alias
     */
    @Override
    public URLAlias getURLAlias(String key) {
        Query query = getSession().createQuery(QUERY_URL_ALIAS_BY_KEY);
        query.setParameter("", key);

        return (URLAlias)query.uniqueResult();
    }

    @Override
    public boolean isURLAliasKeyUnique(String key, Long id) {
        if (StringUtility.isEmptyString(key)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ATTRIBUTE));
        }

        // If the ID is null, use 0 so that no existing alias is excluded.
        if (id == null) {
            id = Long.valueOf(0);
        }

        Query query = getSession().createQuery(COUNT_QUERY_URL_ALIAS_NAME_EXISTS_BY_KEY);
        query.setParameter("", key);
        query.setParameter("", id);

        Long count = (Long)query.uniqueResult();

        return (count == null || count == 0);
    }

    @Override
    public void deleteExpiredAliases() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone(""));
        Date lastBuildTime = cal.getTime();

        Query query = getSession().createQuery(DELETE_EXPIRED_ALIASES);
        query.setParameter("", new Timestamp(lastBuildTime.getTime()));
        query.executeUpdate();
    }

    /**
     * Returns the log proxy
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * Returns the maximum number of iterations to attempt to generate a valid
     * and unique alias key.
     *
     * @return The int representing the maximum number of iterations a "while"
     * loop is allowed to loop before "giving up".
     */
    public int getMaxKeyIterations() {
        return maxKeyIterations;
    }

    /**
     * Sets the maximum number of key iterations to use when attempting to
     * generate a valid and unique alias key.
     *
     * @param maxKeyIterations The new value of maxKeyIterations
     */
    public void setMaxKeyIterations(int maxKeyIterations) {
        this.maxKeyIterations = maxKeyIterations;
    }

    /**
     * Gets the size of an alias key.
     *
     * @return The aliasKeySize of this instance.
     */
    public int getAliasKeySize() {
        return aliasKeySize;
    }

    /**
     * Sets the size of an alias key.
     *
     * @param aliasKeySize The new value of aliasKeySize.
     */
    public void setAliasKeySize(int aliasKeySize) {
        this.aliasKeySize = aliasKeySize;
    }

    /**
     * Gets the URL alias context to use for this object.
     *
     * @return The URL alias context
     */
    public String getUrlAliasContext() {
        return urlAliasContext;
    }

    /**
     * Sets the URL alias context to use for this object
     *
     * @param urlAliasContext url alias context to use
     */
    public void setUrlAliasContext(String urlAliasContext) {
        this.urlAliasContext = urlAliasContext;

        // Make sure the given url alias context carries the expected prefix
        // and suffix.
        if (!urlAliasContext.startsWith("")) {
            this.urlAliasContext = "" + this.urlAliasContext;
        }
        if (!urlAliasContext.endsWith("")) {
            this.urlAliasContext = this.urlAliasContext + "";
        }
    }
}
