package com.quabelor.security;

import com.mitebex.foundation.utility.StringUtility;

import org.springframework.security.authentication.encoding.PasswordEncoder;

/**
 * Checks a password given at login against the stored one, stored as the project stores them:
 * StringUtility.encrypt of the password with the user's salt (UserDetailsAdapter.getSalt).
 */
public class SaltedPasswordEncoder implements PasswordEncoder {

    @Override
    public String encodePassword(String rawPass, Object salt) {
        return StringUtility.encrypt(rawPass, (byte[]) salt);
    }

    @Override
    public boolean isPasswordValid(String encPass, String rawPass, Object salt) {
        return encPass != null && encPass.equals(encodePassword(rawPass, salt));
    }
}
