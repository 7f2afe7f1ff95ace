/*
 * Wraps a web service user, or a person's web login, as a Spring Security User that also carries
 * salt bytes, read through getSalt. The expiry and lock flags are always passed as true, and only
 * the enabled flag is left to the caller.
 */
package com.quabelor.security;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebServiceUser;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class UserDetailsAdapter
    extends User {
    private static final long serialVersionUID = 1L;
    private final byte[]      salt;

    public byte[] getSalt() {
        return salt;
    }

    public UserDetailsAdapter(final WebServiceUser wsUser,
                              final boolean isEnabled,
                              final GrantedAuthority[] roles) {
        super( wsUser.getTargetName(), wsUser.getPassword(), isEnabled, true, true, true,
            roles );
        salt = wsUser.getSaltBytes();
    }

    public UserDetailsAdapter(final Person webUser,
                              final boolean isEnabled,
                              final GrantedAuthority[] roles) {
        super( webUser.getTargetName(), webUser.getWebPassword(), isEnabled, true, true, true,
            roles );
        // This requires a non-null web credential, which the REST lookup checks before it calls
        // this constructor.
        salt = webUser.getWebCredential().getSaltBytes();
    }

}
