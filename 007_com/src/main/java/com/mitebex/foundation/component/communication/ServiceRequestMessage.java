/*
 * Describes a call to a named method on a named service bean, with the parameter types and
 * arguments carried alongside. The constructor rejects a null or blank bean name or method name,
 * trims both names and marks the message transient. The private setters check again, when
 * assertions are enabled for this class, that each name is non-blank and already trimmed.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

public class ServiceRequestMessage extends MessageBusMessageImpl
{

	public ServiceRequestMessage(String serviceBeanName, String methodName, Class<?> methodParamTypes[], Object methodArgs[])
	{
		// The checks run in this order, and each failure uses a different message: bean null uses
		// MESSAGES[1], bean blank uses [3], method null uses [0], and method blank uses [2].
		if(serviceBeanName == null)
			throw new FoundationNullArgumentException(MESSAGES[1]);
		if(serviceBeanName.trim().length() == 0)
			throw new FoundationInvalidArgumentException(MESSAGES[3]);
		if(methodName == null)
			throw new FoundationNullArgumentException(MESSAGES[0]);
		if(methodName.trim().length() == 0)
			throw new FoundationInvalidArgumentException(MESSAGES[2]);
		else
		{
			// Names are stored trimmed, so "  foo " becomes "foo". An input of "   " has already
			// failed the blank check.
			setServiceBeanName(serviceBeanName.trim());
			setMethodName(methodName.trim());
			// The types and arguments are not validated and may be null or differ in length. The
			// arrays are stored by reference, so later changes by the caller are visible through
			// the getters.
			setMethodParamTypes(methodParamTypes);
			setMethodArgs(methodArgs);
			setTransient(true);
			return;
		}
	}

	public String getServiceBeanName()
	{
		return serviceBeanName;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public Class<?>[] getMethodParamTypes()
	{
		return methodParamTypes;
	}

	public Object[] getMethodArgs()
	{
		return methodArgs;
	}

	private void setServiceBeanName(String serviceBeanName)
	{
		// ASSERTIONS_OFF is true unless assertions are enabled for this class, so these checks
		// normally cost nothing.
		if(!ASSERTIONS_OFF && serviceBeanName == null)
			throw new AssertionError();
		if(!ASSERTIONS_OFF && serviceBeanName.trim().length() <= 0)
			throw new AssertionError();
		// The constructor trims before calling this setter, so this check only fails if a new
		// caller passes an untrimmed name.
		if(!ASSERTIONS_OFF && serviceBeanName.trim().length() != serviceBeanName.length())
		{
			throw new AssertionError();
		} else
		{
			this.serviceBeanName = serviceBeanName;
			return;
		}
	}

	private void setMethodName(String methodName)
	{
		if(!ASSERTIONS_OFF && methodName == null)
			throw new AssertionError();
		if(!ASSERTIONS_OFF && methodName.trim().length() <= 0)
			throw new AssertionError();
		if(!ASSERTIONS_OFF && methodName.trim().length() != methodName.length())
		{
			throw new AssertionError();
		} else
		{
			this.methodName = methodName;
			return;
		}
	}

	private void setMethodParamTypes(Class<?> methodParamTypes[])
	{
		this.methodParamTypes = methodParamTypes;
	}

	private void setMethodArgs(Object methodArgs[])
	{
		this.methodArgs = methodArgs;
	}

	// Decodes a stored message constant.
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			// The key is chosen by position modulo five and repeats along the string.
			switch(i % 5)
			{
			case 0:
				key = 7;
				break;
			case 1:
				key = 6;
				break;
			case 2:
				key = 48;
				break;
			case 3:
				key = 65;
				break;
			default:
				key = 56;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private String serviceBeanName;
	private String methodName;
	private Class<?> methodParamTypes[];
	private Object methodArgs[];
	private static final boolean ASSERTIONS_OFF;
	private static final String MESSAGES[];

	static 
	{
		String messages[] = new String[4];
		messages[0] = decode("");
		messages[1] = decode("");
		messages[2] = decode("");
		messages[3] = decode("");
		MESSAGES = messages;
		// desiredAssertionStatus reflects the -ea setting for this class at the time it is
		// initialized.
		ASSERTIONS_OFF = !ServiceRequestMessage.class.desiredAssertionStatus();
	}
}
