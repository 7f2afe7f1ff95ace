package com.mitebex.foundation.component.communication.jms.sink;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** *************************************************************************************
 * Searches through the <code>Method</code> objects returned by the class's <code>getMethods</code>,
 * skipping every method whose name is in the set of excluded method names. Only methods
 * taking a single parameter are considered.
 * <p>
 * <code>getMethods(Class, Class)</code> returns all the methods whose single parameter is
 * exactly the given parameter type. If there are none, it returns the methods whose single
 * parameter type the given parameter type is assignable to.
 ***************************************************************************************
 */
public class DynamicMethodMatcher implements MethodMatcher
{
	/** a list of method names that should be excluded */
	private Set<String> excludedMethods;

	/** *************************************************************************************
	 * Creates an instance of the <code>MethodMatcher</code> with a list of excluded
	 * <code>methods</code>.
	 ***************************************************************************************
	 * @param methods the excluded method names, may be <code>null</code>
	 */
	public DynamicMethodMatcher(final String[] methods)
	{
		excludedMethods = new HashSet<String>();

		if(methods != null)
			Collections.addAll(getExcludedMethods(), methods);
	}

	/** *************************************************************************************
	 * Finds all methods with a single parameter exactly matching the <code>Class</code> of
	 * the parameter; if there are none, lists all methods with a single parameter whose
	 * type the parameter class is assignable to.
	 ***************************************************************************************
	 * @see com.mitebex.foundation.component.communication.jms.sink.MethodMatcher#getMethods(java.lang.Class, java.lang.Class)
	 */
	public Method[] getMethods(final Class<? extends Object> targetClass, final Class<? extends Object> parameterClass)
	{
		if(targetClass == null)
			throw new FoundationNullArgumentException(strings[1]);

		if(parameterClass == null)
			throw new FoundationNullArgumentException(strings[0]);

		final Method[] allMethods = targetClass.getMethods();
		final List<Method> ioMethods = new ArrayList<Method>();
		final List<Method> assignableClasses = new ArrayList<Method>();

		for(Method m: allMethods)
		{
			if(getExcludedMethods().contains(m.getName()) == true)
				continue;

			final Class<? extends Object>[] params = m.getParameterTypes();

			if(params.length != 1)
				continue;

			if(params[0] == parameterClass)
			{
				ioMethods.add(m);
				continue;
			}

			if(params[0].isAssignableFrom(parameterClass) == true)
				assignableClasses.add(m);
		}

		if(ioMethods.isEmpty() == false)
			return ioMethods.toArray(new Method[ioMethods.size()]);
		else
			return assignableClasses.toArray(new Method[assignableClasses.size()]);
	}

	/***************************************************************************
	 * @return the excludedMethods
	 ***************************************************************************
	 */
	private Set<String> getExcludedMethods()
	{
		assert excludedMethods != null;
		return excludedMethods;
	}

	/** encoded string constants */
	private static final String[] strings = { decode(""), decode("") };

	/** flips each character with a key repeating every five positions */
	private static String decode(final String s)
	{
		final char[] buf = s.toCharArray();
		for(int i = 0; i < buf.length; ++i)
		{
			final int key;
			switch(i % 5)
			{
				case 0: key = 71; break;
				case 1: key = 71; break;
				case 2: key = 84; break;
				case 3: key = 83; break;
				default: key = 121; break;
			}
			buf[i] ^= key;
		}

		return new String(buf).intern();
	}

}
