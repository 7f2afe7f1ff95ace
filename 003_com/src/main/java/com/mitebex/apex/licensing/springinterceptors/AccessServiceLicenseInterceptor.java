/*
 * Filters what one intercepted method returns, and only after it returns. The method name to match
 * is unmasked once, when the class loads. When the intercepted method's name equals it, the
 * returned permission list is pruned in place. Licensed permissions that no installed license id
 * covers are removed. The before hook does nothing.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.access.Permission;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Filters the permission list returned by the intercepted method, removing
 * licensed permissions that none of the installed licenses cover.
 */
public class AccessServiceLicenseInterceptor extends LicenseInterceptor {
    
    /**
     * Compared by exact equality with the intercepted method's name, so every other method passes
     * through untouched.
     */
    private final static String TARGET_METHOD = decode("");

    
    /** Default constructor */
    public AccessServiceLicenseInterceptor() {
    }

    /** Removes the XOR masking from a string constant. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The mask is chosen by position modulo 5, so the five masks repeat every five characters;
        // for example index 7 gives 7 % 5 = 2, which is mask 28.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 65;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 28;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public void before(Method method, Object[] args, Object target) throws Throwable {
    }

    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable 
    {
        if(method.getName().equals(TARGET_METHOD))
        {
            // The license ids are read from the registry on every matching call, so registry
            // changes apply from the next call on.
            Collection idSet = getLicenseService().getLicenseComponentRegistry().getAllLicenseIds();
            // The caller gets back this same list object minus the removed entries, so the list
            // must support Iterator.remove.
            List<Permission> permList = (List<Permission>) returnValue;
            for (Iterator<Permission> iterator = permList.iterator(); iterator.hasNext(); ) {
                Permission permission = iterator.next();
                // Unlicensed permissions are always kept.
                if (permission.isLicensed() && !permission.isLicensedBy(idSet)) {
                    iterator.remove();
                }                                
            }
        }
    }    
}
