package com.mitebex.foundation.component.communication.jms.sink;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the methods of a class that accept a single argument of a given type.
 * 
 */
public class DynamicMethodMatcher implements MethodMatcher {

	/**
	 * Instantiates a new DynamicMethodMatcher.
	 * 
	 * @param excludeNames the method names to exclude from consideration
	 */
	public DynamicMethodMatcher(String[] excludeNames) {
		if (excludeNames != null) {
			Collections.addAll(getExcludedMethods(), excludeNames);
		}
	}

	/**
	 * Method getMethods. Returns the public, non-excluded methods of
	 * <code>listenerClass</code> that take a single parameter. Methods whose
	 * parameter type is exactly <code>delegateClass</code> are preferred; if
	 * there are none, the methods whose parameter type is assignable from
	 * <code>delegateClass</code> are returned.
	 * 
	 * @param listenerClass the class whose methods are searched
	 * @param delegateClass the parameter type to match
	 * 
	 * @return the matching methods, an empty array if no match was found
	 * 
	 * @throws FoundationNullArgumentException if <code>listenerClass</code> is null
	 * @throws FoundationNullArgumentException if <code>delegateClass</code> is null
	 */
	@Override
	public Method[] getMethods(Class<? extends Object> listenerClass, Class<? extends Object> delegateClass) {
		if (listenerClass == null) {
			throw new FoundationNullArgumentException(strings[1]);
		}
		if (delegateClass == null) {
			throw new FoundationNullArgumentException(strings[0]);
		}
		Method[] methods = listenerClass.getMethods();
		List<Method> matchedMethods = new ArrayList<Method>();
		List<Method> assignableMethods = new ArrayList<Method>();
		
	    for (Method method : methods) {
	    	if (!getExcludedMethods().contains(method.getName())) {			    	       	
				// Get method signature
				Class<?>[] pcls = method.getParameterTypes();
				if (pcls.length == 1) {
					if (pcls[0] == delegateClass ) {
						matchedMethods.add(method);
					} else {
						if (pcls[0].isAssignableFrom(delegateClass)) {
							assignableMethods.add(method);
						}
					}
				}
	    	}
	    }
	    
	    if (!matchedMethods.isEmpty()) {
	    	return matchedMethods.toArray(new Method[matchedMethods.size()]);
	    }
	    return assignableMethods.toArray(new Method[assignableMethods.size()]);
	
	}

	/**
     * Packaging method. Get the excludedMethods.
     * 
     * @return the set of excludedMethods
     */
	private Set<String> getExcludedMethods() {
		assert (excludedMethods != null);
		return excludedMethods;
	}

	/**
	 * Decodes an obscured string literal.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 39;
				break;
			case 1:
				mask = 67;
				break;
			case 2:
				mask = 45;
				break;
			case 3:
				mask = 86;
				break;
			default:
				mask = 65;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * The list of methods which should be excluded when searching for matches. 
	 */
	private Set<String> excludedMethods = new HashSet<String>();

	private final static String[] strings = {
			decode(""), // 0 - FoundationNullArgumentException
			decode("") // 1 - FoundationNullArgumentException
	};
	
}
