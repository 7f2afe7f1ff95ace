/*
 * Looks up a web service user by name through the injected DAO and returns it as an enabled
 * UserDetailsAdapter with the single ROLE_USER authority. Unlike the REST lookup, it never throws
 * for an unknown name. It returns a disabled User with an empty password instead, and Spring
 * Security rejects disabled accounts.
 */
package com.quabelor.security;

import com.mitebex.apex.dao.WebServiceUserDAO;
import com.mitebex.apex.model.WebServiceUser;

import java.util.Arrays;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

public class UserDetailsServiceImpl
    implements UserDetailsService {
    private static final String          ROLE_USER = "ROLE_USER";
    private WebServiceUserDAO webServiceUserDAO;

    @Override
    public UserDetails loadUserByUsername(final String username) {
        final GrantedAuthority[] roles = { new GrantedAuthorityImpl(ROLE_USER) };
        // Disabled user returned when no web service user is found
        UserDetails user = new User( username, "", false, true, true, true, Arrays.asList(
            roles ) );
        // The DAO must be set before the first call. A null result leaves the disabled placeholder
        // as the return value.
        WebServiceUser wsUser = webServiceUserDAO.retrieveWebServiceUser( username );
        if( wsUser != null ) {
            user = new UserDetailsAdapter( wsUser, true, roles );
        }
        return user;
    }

    public WebServiceUserDAO getWebServiceUserDAO() {
        return webServiceUserDAO;
    }

    public void setWebServiceUserDAO(WebServiceUserDAO webServiceUserDAO) {
        this.webServiceUserDAO = webServiceUserDAO;
    }

}
