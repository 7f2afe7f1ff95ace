/*
 * After a call to the method named by the first decoded name returns, removes from its sorted set
 * of languages each one whose license is missing, inactive or expired. The component key for each
 * language is the second decoded name followed by the language name in upper case, looked up in
 * the registry. The set is pruned in place through its iterator, so the caller gets the reduced
 * set.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.location.Language;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.SortedSet;

public class LocaleServiceLicenseInterceptor extends LicenseInterceptor {

    private static final String[] NAMES = new String[] {unscramble(""), unscramble("")};

    // XOR-decodes a protected string literal
    private static String unscramble(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters; for example, index 7 gives 7 % 5 = 2, so key
            // 9.
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Nothing is checked before the call; all filtering acts on the returned value.
     */
    public void before(Method method, Object[] objects, Object object) throws Throwable {
    }

    @SuppressWarnings("unchecked")
    public void afterReturning(Object result, Method method, Object[] objects, Object object) throws Throwable {
        if (method.getName().equals(NAMES[0])) {
            LicenseComponentRegistry registry = getLicenseService().getLicenseComponentRegistry();
            Iterator<Language> iterator = ((SortedSet<Language>)result).iterator();
            while (iterator.hasNext()) {
                String language = iterator.next().getName().toUpperCase();
                License license = registry.getLicense(LicensedComponent.valueOf(NAMES[1] + language) );
                if (license == null || !license.isActive() ||license.isExpired()) {
                    // Removing through the iterator changes the returned set itself without a
                    // concurrent-modification failure.
                    iterator.remove();
                }
            }
        }
    }

}
