/*
 * Looks up a login name within the company named by the current request's "company" attribute and
 * turns the match into Spring Security user details. The company name is resolved to an
 * organization, and the person is then found by target name within that organization's id. A match
 * that has a web credential becomes an enabled UserDetailsAdapter with ROLE_USER and is also
 * stored on the request as "person". Both services must be set through the setters before the
 * first lookup.
 */
package com.quabelor.security;

import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;

import java.util.Arrays;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class RestUserDetailsServiceImpl
    implements UserDetailsService {
    private static final String PERSON = "person";
    private static final String COMPANY = "company";
    private static final String ROLE_USER = "ROLE_USER";

    private OrganizationService organizationService;
    private PersonService       personService;

    @Override
    public UserDetails loadUserByUsername(String username) {
        final GrantedAuthority[] roles = { new GrantedAuthorityImpl(ROLE_USER) };
        UserDetails user =
            new User( ROLE_USER, "", false, true, true, true, Arrays.asList(roles) );
        String companyName = null;
        boolean isUserFound = false;

        if( username != null && !username.trim().isEmpty() ) {
            // The company name is supplied as a request attribute
            RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
            if( attributes != null ) {
                Object companyNameObj = attributes.getAttribute( COMPANY, RequestAttributes.SCOPE_REQUEST );
                if( companyNameObj != null ) {
                    companyName = companyNameObj.toString();
                }
            }

            Organization organization;
            try {
                // This exception is raised inside the try but not caught there, because only
                // TelviRoNotFoundException is handled. It is also the path taken when no request
                // context is bound, so attributes is never used below while null.
                if( companyName == null || companyName.isEmpty() ) {
                    throw new UsernameNotFoundException( "User cannot be authenticated as company is not specified" );
                }
                organization = organizationService.getOrganizationByName( companyName );
            } catch( TelviRoNotFoundException ex ) {
                throw new UsernameNotFoundException( "Company \"" + companyName + "\" cannot be found", ex );
            }

            Person webUser = personService.getPersonByTargetNameInOrg( username, organization.getId() );
            // A person without a web credential counts as not found, because the adapter reads its
            // salt from that credential.
            if( webUser != null && webUser.getWebCredential() != null ) {
                user = new UserDetailsAdapter( webUser, true, roles );
                // Request scope makes the resolved person visible to code that runs later in the
                // same request.
                attributes.setAttribute( PERSON, webUser, RequestAttributes.SCOPE_REQUEST );
                isUserFound = true;
            }
        }
        if( !isUserFound ) {
            throw new UsernameNotFoundException( "User \"" + username +
                                                 "\" cannot be found in company \"" + companyName +
                                                 "\"" );
        }
        return user;
    }

    public void setOrganizationService( OrganizationService organizationService ) {
        this.organizationService = organizationService;
    }

    public OrganizationService getOrganizationService() {
        return organizationService;
    }

    public void setPersonService( PersonService personService ) {
        this.personService = personService;
    }

    public PersonService getPersonService() {
        return personService;
    }

}
