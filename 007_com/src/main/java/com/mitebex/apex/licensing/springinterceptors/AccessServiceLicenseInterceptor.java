/*
 * Removes permissions that the installed licenses do not cover from the result of an advised
 * service call. Spring calls before, which does nothing, and then afterReturning. afterReturning
 * acts only when the invoked method's name equals methodName, and it edits the returned list in
 * place, so the caller receives the pruned list.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.access.Permission;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class AccessServiceLicenseInterceptor extends LicenseInterceptor {

    /**
     * Name of the method the filter applies to, built once at class load by charsToString.
     */
    private static final String methodName;

    static {

        String tempMethodName = charsToString("".toCharArray());

        methodName = tempMethodName;
    }

    public void before(Method method, Object[] objects, Object target) throws Throwable {
        // do nothing
    }

    public void afterReturning(Object object, Method method, Object[] objects, Object target) throws Throwable {
        if (method.getName().equals(methodName)) {
            // Fetched once per call so every permission is checked against the same set of license
            // ids.
            Collection licenseIds = getLicenseService().getLicenseComponentRegistry().getAllLicenseIds();

            // Expects the intercepted method to return a List of Permission that supports removal
            // through its iterator.
            Iterator<Permission> iterator = ((List<Permission>) object).iterator();
            while (iterator.hasNext()) {
                Permission current = iterator.next();
                // A permission that is not licensed always stays; a licensed one is dropped only
                // when none of the current license ids grants it. Removing through the iterator
                // avoids a ConcurrentModificationException while looping.
                if (current.isLicensed() && !(current.isLicensedBy(licenseIds))) {
                    iterator.remove();
                }

            }
        }
    }

    /**
     * XORs each char in place with a key that repeats every five positions, then interns the
     * result; for example, index 7 gives 7 % 5 = 2 and key 81.
     */
    private static String charsToString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int c;
            switch (index % 5) {
                case 0:
                    c = 36;
                    break;
                case 1:
                    c = 59;
                    break;
                case 2:
                    c = 81;
                    break;
                case 3:
                    c = 74;
                    break;
                default:
                    c = 11;
            }
            chars[index] = (char) (chars[index] ^ c);
        }
        return new String(chars).intern();
    }

}
