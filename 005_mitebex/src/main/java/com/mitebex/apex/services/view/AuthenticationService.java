package com.mitebex.apex.services.view;

import com.mitebex.apex.model.Authentication;
import com.mitebex.apex.model.WebServiceAuthentication;

/**
 * The AuthenticationService is responsible for providing methods related to
 * login/security related functions.
 */
public interface AuthenticationService {
    /**
     * Authenticates a login by URL Alias. Once the login is authenticated it will create and return an Authentication object.
     *
     * @param urlAlias
     * @param organizationId
     * @return -- the Authentication object
     */
    public Authentication authenticateMobileGatewayURLAliasLogin(String urlAlias, long organizationId);

    /**
     * Creates and authenticates a mobile login. Once the login is authenticated it will create and return an Authentication object.
     *
     * @param userName -- the user name
     * @param password -- the password
     * @param port     -- the port
     * @param organizationId
     * @return -- the Authentication object
     */
    public Authentication authenticateMobileGatewayLogin(String userName, String password, long organizationId, int port);

    /**
     * Authenticates a web login. Once the login is authenticated it will create and return an Authentication object.
     *
     * @param userName       -- the user name
     * @param password       -- the password
     * @param organizationId -- the organization id
     * @return -- the Authentication object
     */
    public Authentication authenticateWebLogin(String userName, String password, long organizationId);

    /**
     * Authenticates a web login. Once the login is authenticated it will create and return an Authentication object.
     * @param userName
     * @param password
     * @param tenancy
     * @return
     */
    public Authentication authenticateWebLogin(String userName, String password, String tenancy);

    /**
     * Authenticates an SSO web login. Once the login is authenticated it will create and return an Authentication object.
     * @param userName
     * @param password
     * @param tenancy
     * @param organizationId
     * @return
     */
    public Authentication authenticateSSOWebLogin(String userName, String password, String tenancy, long organizationId);

    /**
     * Creates and authenticates a phone login. Once the login is authenticated it will create and return an Authentication object.
     *
     * @param phoneNumber
     * @param pinNumber
     * @return -- the Authentication object
     */
    public Authentication authenticatePhoneLogin(String phoneNumber, String pinNumber);

    /**
     * Creates and authenticates a phone login. Once the login is authenticated it will create and return an Authentication object.
     *
     * @param phoneNumber
     * @param pinNumber
     * @param orgId -- the organization id
     * @return -- the Authentication object
     */
    public Authentication authenticatePhoneLogin(String phoneNumber, String pinNumber, long orgId);

    /**
     * Creates and authenticates a web service login. Once the login is authenticated it will create and return an WebServiceAuthentication object.
     *
     * @param userName     -- the user name
     * @param password     -- the password
     * @param organization -- the organization
     * @return -- the WebServiceAuthentication object
     */
    public WebServiceAuthentication authenticateWebServiceLogin(String userName, String password, String organization);

    /**
     * Creates an authentication for a sudo ID, safe login. Once the login is authenticated it will create and return an Authentication object.
     *
     * @param userName
     * @param sudoPassword
     * @param organizationId
     * @return -- the Authentication object
     */
    public Authentication authenticateSudoLogin(String userName, String sudoPassword, long organizationId);

    /**
     * Authenticates an authentication for a url alias, safe login. An authentication will be returned if the login is valid. 
     * @param urlAlias
     * @param organization
     * @return
     */
    public Authentication authenticateMobileGatewayURLAliasLogin(String urlAlias, String organization);

    /**
     * Authenticates an authentication for company names. An authentication will be returned if the login is valid. 
     * @param userName -- the user name
     * @param pin -- the password
     * @param organization
     * @param port
     * @return
     */
    public Authentication authenticateMobileGatewayLogin(String userName, String pin, String organization, int port);
}
