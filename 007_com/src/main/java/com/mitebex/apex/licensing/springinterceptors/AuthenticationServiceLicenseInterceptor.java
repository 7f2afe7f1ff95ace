/*
 * Blocks authentication-service calls when no licensed version component is registered, except for
 * super administrators. before guards every method whose name starts with names[0] except
 * names[1]. names[1] is checked in afterReturning instead, once its Authentication result shows
 * who signed in. Both paths throw TelviRoLicenseViolatedException with the same log message.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.Authentication;

import java.lang.reflect.Method;

@SuppressWarnings({"LawOfDemeter"})
public class AuthenticationServiceLicenseInterceptor extends LicenseInterceptor {

    @SuppressWarnings({"HardcodedFileSeparator"})
    public void before(Method m, Object[] args, Object target) throws Throwable {
        // names[1] is excluded here because its check needs the returned Authentication, which
        // exists only after the call.
        if (!m.getName().equals(names[1]) && m.getName().startsWith(names[0])) {
            if (getLicenseService().getLicenseComponentRegistry().getLicensedVersionComponent() == null) {
                throw new TelviRoLicenseViolatedException(logString(LogMessages.NO_LICNESE));
            }
        }
    }

    @SuppressWarnings({"HardcodedFileSeparator"})
    public void afterReturning(Object returnValue, Method m, Object[] args, Object target) throws Throwable {
        // A null result skips the check entirely, so nothing is thrown for it.
        if ((returnValue != null) && m.getName().equals(names[1])) {
            Authentication authentication = (Authentication) returnValue;
            // A super admin returns early, so the license check below never runs for them.
            if (authentication.getAuthenticatedPerson() != null && authentication.getAuthenticatedPerson().isSuperAdmin()) {
                return;
            }
            if (getLicenseService().getLicenseComponentRegistry().getLicensedVersionComponent() == null) {
                throw new TelviRoLicenseViolatedException(logString(LogMessages.NO_LICNESE));
            }
        }
    }

    // Method names matched by both advice methods, built once at class load by charsToString.
    private static final String[] names;

    static {

        String[] tmp = new String[2];
        tmp[0] = charsToString("".toCharArray());
        tmp[1] = charsToString("".toCharArray());

        names = tmp;
    }

    // Same in-place XOR as the other interceptors but with its own five-value key; index 4 uses
    // the default case, key 76.
    private static String charsToString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int c;
            switch (index % 5) {
                case 0:
                    c = 77;
                    break;
                case 1:
                    c = 118;
                    break;
                case 2:
                    c = 97;
                    break;
                case 3:
                    c = 48;
                    break;
                default:
                    c = 76;
            }
            chars[index] = (char) (chars[index] ^ c);
        }
        return new String(chars).intern();
    }

}
