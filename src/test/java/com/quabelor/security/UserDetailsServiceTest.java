/*
 * One test asks both of the node's user look-ups for the unknown name jdoe. The web-service
 * look-up must return a disabled user instead of failing, while the REST look-up must throw
 * UsernameNotFoundException.
 */
package com.quabelor.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.mitebex.apex.component.NodeWiring;

import org.junit.Test;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The REST API's sign-in from the node's wiring: the web-service user look-up runs on PostgreSQL and gives an
 * unknown user as a disabled account; the REST user look-up refuses a name without a company.
 */
public class UserDetailsServiceTest {

    @Test
    public void unknownUsersCannotSignIn() throws Exception {
        UserDetailsService webServiceUsers = (UserDetailsService) NodeWiring.context().getBean("userDetailsService");
        // isEnabled is called on the returned user, so a null result or a thrown exception here
        // would also fail the test.
        assertFalse(webServiceUsers.loadUserByUsername("jdoe").isEnabled());
        UserDetailsService restUsers = (UserDetailsService) NodeWiring.context().getBean("restUserDetailsService");
        assertThrows(UsernameNotFoundException.class, () -> restUsers.loadUserByUsername("jdoe"));
    }
}
