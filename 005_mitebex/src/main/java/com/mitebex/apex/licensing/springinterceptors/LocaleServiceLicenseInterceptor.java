/*
 * Filters the language set returned by getAvailableLanguages down to the languages that have a
 * usable license. Each language name is uppercased and prefixed with HAS_LANGUAGE_ to find its
 * LicensedComponent, so a language named english maps to HAS_LANGUAGE_ENGLISH.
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
 * Interceptor for LocaleService used to verify License 
 */
public class LocaleServiceLicenseInterceptor extends LicenseInterceptor {

	public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
		
		if (method.getName().equals("getAvailableLanguages")) {
			LicenseComponentRegistry registry = getLicenseService().getLicenseComponentRegistry();
			
			SortedSet<Language> returnedLanguages =  (SortedSet<Language>) returnValue;

			for (Iterator<Language> iter = returnedLanguages.iterator(); iter.hasNext();) {
				String language = iter.next().getName();
				language = language.toUpperCase();
				License license = registry.getLicense(LicensedComponent.valueOf("HAS_LANGUAGE_" + language));
				
				// A language is dropped when its license is missing, inactive or expired. Removal
				// goes through the iterator, so the returned set is changed in place.
				if (license == null || !license.isActive() || license.isExpired()) {					
						iter.remove();					
				}
			}

			return;
		}						
	}


	public void before(Method method, Object[] args, Object target) throws Throwable {
	}
}
