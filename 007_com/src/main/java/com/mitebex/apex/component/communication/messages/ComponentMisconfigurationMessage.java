/*
 * Builds a COMPONENT_MISCONFIGURED health message for one component that carries either a
 * configuration parameter key or a free-text error. getAmplifyingInfo reports it as two strings:
 * the component's formatted name, then the key's text if a key is set, otherwise the error
 * message.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.monitor.health.HealthNotificationType;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

/**
 * Details a misconfiguration of some component of the system.  Configuration Parameter
 * key may be null, in which case the error message is reported instead.
 */
public class ComponentMisconfigurationMessage extends SystemHealthMessage
{
	/**
	 * This is null when the message was built from an error string, and whether it is null decides
	 * which second value getAmplifyingInfo reports.
	 */
	private ConfigurationParameterKey parameterKey;
	private ComponentType componentType;
	private String errorMessage;

	/**
	 * Leaves errorMessage null, so passing a null key here gives a null second element unless
	 * setErrorMessage is called later.
	 */
	public ComponentMisconfigurationMessage(ConfigurationParameterKey key, ComponentType type)
	{
		super(HealthNotificationType.COMPONENT_MISCONFIGURED);
		setParameterKey(key);
		setComponentType(type);
	}

	public ComponentMisconfigurationMessage(String errorMessage, ComponentType type)
	{
		super(HealthNotificationType.COMPONENT_MISCONFIGURED);
		setErrorMessage(errorMessage);
		setComponentType(type);
	}

	@Override
	public String[] getAmplifyingInfo()
	{
		// componentType is dereferenced on both paths, so a null type makes this throw
		// NullPointerException.
		if (getParameterKey() != null)
		{
			return new String[] {getComponentType().getFormattedName(), getParameterKey().toString()};
		}

		return new String[] {getComponentType().getFormattedName(), getErrorMessage()};
	}

	private ConfigurationParameterKey getParameterKey()
	{
		return parameterKey;
	}

	private void setParameterKey(ConfigurationParameterKey parameterKey)
	{
		this.parameterKey = parameterKey;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	private ComponentType getComponentType()
	{
		return componentType;
	}

	private void setComponentType(ComponentType componentType)
	{
		this.componentType = componentType;
	}
}
