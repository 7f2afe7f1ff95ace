/*
 * Enforces a version license around calls to an authentication service. Before each call, method
 * names with one unmasked prefix are rejected when no licensed version component exists. Except
 * for the method named by the second constant, every call then replaces an inactive or expired
 * version license with one from the license service, when it supplies one. After that second
 * method returns a non-null Authentication, the same component check applies, unless the
 * authenticated person is a super admin. Failed checks throw TelviRoLicenseViolatedException.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.Authentication;

import java.lang.reflect.Method;

public class AuthenticationServiceLicenseInterceptor extends LicenseInterceptor {
    
    /**
     * STRINGS[0] is the method-name prefix checked in before; STRINGS[1] is the exact method name
     * whose Authentication result afterReturning inspects.
     */
    private static final String[] STRINGS = decode(new String[] {"", ""});

    public AuthenticationServiceLicenseInterceptor() {
        
    }

    /** Removes the XOR masking from the string constants. */
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        // Each entry is unmasked on its own, with the mask cycle restarting at position 0; for
        // example character 3 of any entry uses mask 40.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 123;
                        break;
                    case 1:
                        mask = 30;
                        break;
                    case 2:
                        mask = 108;
                        break;
                    case 3:
                        mask = 40;
                        break;
                    default:
                        mask = 76;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    public void before(Method method, Object[] args, Object target) throws Throwable
    {
        // The STRINGS[1] method skips the prefix check here, and its check is deferred to
        // afterReturning, where super admins are exempt.
        if (!method.getName().equals(STRINGS[1])) {
        
            if (method.getName().startsWith(STRINGS[0])) {
                // Check for a versioning license
                LicensedComponent licensedComponent = getLicenseService().getLicenseComponentRegistry().getLicensedVersionComponent();
                if (licensedComponent == null) {
                    // Throwing before the call stops the intercepted method from running at all.
                    throw new TelviRoLicenseViolatedException(logString(LogMessages.NO_LICNESE, new Object[0]));
                }
            }
        }
            
        // This runs on every intercepted call that passed the prefix check, so a stale version
        // license is refreshed before the method proceeds; a null version license skips the
        // refresh.
        License versionLicense = getLicenseService().getLicenseComponentRegistry().getVersionLicense();
        if (versionLicense != null && (!versionLicense.isActive() || versionLicense.isExpired())) {
            // Look for a replacement version license
            License newLicense = getLicenseService().setRightVersionLicense();
            // With no replacement, the inactive or expired license stays in the registry.
            if (newLicense != null) {
                // Replace the inactive or expired license in the registry with the new one
                getLicenseService().getLicenseComponentRegistry().removeLicense(versionLicense);
                getLicenseService().getLicenseComponentRegistry().addLicense(newLicense);
            }
        }
    }
    
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable 
    {
        // Null results and other methods pass through unchanged.
        if (returnValue != null && method.getName().equals(STRINGS[1])) {        
            Authentication authentication = (Authentication) returnValue;
            // Check for a versioning license
            if (authentication.getAuthenticatedPerson() != null && 
                    authentication.getAuthenticatedPerson().isSuperAdmin()) {
                // Super admins are not subject to the version license check
                return;                
            }
            
            // Throwing here means the caller gets the exception instead of the Authentication that
            // was already produced.
            LicensedComponent licensedComponent = getLicenseService().getLicenseComponentRegistry().getLicensedVersionComponent();
            if (licensedComponent == null) {
                throw new TelviRoLicenseViolatedException(logString(LogMessages.NO_LICNESE, new Object[0]));
            }
        }
    }
}
