package com.mitebex.apex.model.alias;

import java.sql.Timestamp;

/**
 * Provides abstraction to create an alias for a URL and support use of that 
 * alias to look up the object that corresponds to the URL. This is used to
 * provide end users with shortened and consistent URLs to access commonly
 * referenced communication objects, etc.
 */
public interface URLAlias
{
    public static final int DEFAULT_ALIAS_KEY_SIZE = 6;
    /**
     * Parameter name that carries the alias key. hasParameters looks only for parameters other
     * than this one.
     */
    public static final String IDENTIFIER_PARAMETER_KEY = "identifier";
    /**
     * Joins a parameter name to its value, as in identifier=ab12cd.
     */
    public static final String PARAMETER_SEPARATOR = "=";
    /**
     * Starts the query part. Together these constants give a query string such as
     * ?identifier=ab12cd&lang=en.
     */
    public static final String QUERY_DELIMITER = "?";
    /**
     * Separates one name=value pair from the next.
     */
    public static final String PARAMETER_DELIMITER = "&";
    public static final String URL_PATH_SEPARATOR = "/";

    /**
     * @return the URL that this alias will resolve to.
     */
    public String getTargetUrl();
    
    /**
     * Sets the target URL.
     * @param targetUrl target URL string.
     */
    public void setTargetUrl(String targetUrl);

    /**
     * @return base host aliased URL.
     */
    public String getHost();

    /**
     * Sets the base host for this URL alias.
     * @param host base host where this URL alias can be resolved.
     */
    public void setHost(String host);
    
    /**
     * @return unique key used to identify this alias.
     */
    public String getKey();
    
    /**
     * @return the date after which this URL alias is no longer valid.
     */
    public Timestamp getExpiryDate();
    
    /**
     * Sets the expiry date for this alias based on the interval in seconds after
     * the alias was created.
     * @param interval number of seconds that this URL alias is considered valid.
     */
    public void setExpiryInterval( int interval );
    
    /**
     * Adds a URL parameter that will be resolved when the URL alias is clicked. 
     * @param key parameter name
     * @param value parameter value.
     */
    public void addParameter(String key, String value);
    
    /**
     * Removes the parameter specified by the name parameter and returns the value
     * associated with that name.
     * @param name parameter name that should be removed from parameter list for 
     * this URL alias. 
     * @return parameter value associated with this parameter name.
     */
    public String removeParameter(String name);
    
    /**
     * Gets the parameter specified by the name parameter and returns the value
     * associated with that name.
     * @param name parameter name that has a value associated. 
     * @return parameter value associated with this parameter name.
     */
    public String getParameter(String name);
    
    /**
     * @return true if parameters other than identifier are applied to this aliased
     * URL instance.
     */
    public boolean hasParameters();
    
    /**
     * @return query string for this URL alias.
     */
    public String getQueryString();
    
    /**
     * Creates an aliased URL based on the target URL an the parameter and value
     * list.
     * @return this URL and its parameter list as resolved by the application. 
     */
    public String getAliasUrl();

    /**
     * @return the context path the alias URL is built under
     */
    public String getUrlAliasContext();

    public void setUrlAliasContext(String urlAliasContext);
    
    /**
     * Creates an aliased URL based on the target URL an the parameter and value
     * list.
     * @param includeParameters when true, parameters associated with this alias 
     * will be included in the alias URL. When false, only the alias link will
     * be returned.
     * @return this URL and its parameter list as resolved by the application. 
     */
    public String getTargetUrl(boolean includeParameters);
}
