/*
 * Prunes the result of getAvailableLanguages after it returns, dropping each language whose
 * license is missing, inactive, expired or disabled. The before advice does nothing;
 * afterReturning edits the returned set in place, so callers get the pruned set.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.location.Language;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * Implementation of a method interceptor for the Locale Service interface for handling
 * language licensing.
 */
public class LocaleServiceLicenseInterceptor extends LicenseInterceptor {

	/* (non-Javadoc)
	 * @see org.springframework.aop.MethodBeforeAdvice#before(java.lang.reflect.Method, java.lang.Object[], java.lang.Object)
	 */
	public void before(Method method, Object[] args, Object target) throws Throwable {
	}

	/* (non-Javadoc)
	 * @see org.springframework.aop.AfterReturningAdvice#afterReturning(java.lang.Object, java.lang.reflect.Method, java.lang.Object[], java.lang.Object)
	 */
	public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
		if (method.getName().equals("getAvailableLanguages")) {
			
			LicenseComponentRegistry registry = getLicenseService().getLicenseComponentRegistry();
			SortedSet<Language> returnedLanguages = (SortedSet<Language>) returnValue;
			Iterator<Language> iter = returnedLanguages.iterator();
			while (iter.hasNext()) {
				String language = ((Language)iter.next()).getName().toUpperCase();
				// The component name is HAS_LANGUAGE_ plus the upper-cased language name; for
				// example, a language named "French" looks up HAS_LANGUAGE_FRENCH.
				License license = registry.getLicense(LicensedComponent.valueOf("HAS_LANGUAGE_"+language));
				if (license == null || !license.isActive() || license.isExpired() || license.isDisabled()) {
					// Unlike hasLicenseRestriction, no count is compared here, only license state;
					// removing through the iterator keeps the loop valid.
					iter.remove();
				}
			}
		}
	}

}
