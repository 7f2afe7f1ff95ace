/*
 * Carries a request to create or associate a component type with a list of resource categories. It
 * routes by an exact MESSAGE_BUS_URL match. It sets no transient flag and does not override
 * isImmediatePost, so posting follows MessageBusMessageImpl.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;

import java.util.List;

/**
 * Sent from an Application Component to the Resource Enforcer to create and/or associate a new broker/resource category relationship
 */
public class ResourceRegistrationMessage extends MessageBusMessageImpl
{
	/**
	 * Defaults to true. The deprecated accessors below still let callers read or clear it.
	 */
	@Deprecated
	private boolean isRegister = true;
	private ComponentType componentType;
	private List<ResourceCategoryType> categoryTypes;

	/**
	 * Scores 2 only when the subscriber's MESSAGE_BUS_URL equals the one in this message's
	 * properties. Null criteria or a missing subscriber URL score 0 without throwing. A missing
	 * message URL also scores 0, because equals(null) is false.
	 */
	@Override
	public int scoreSubscriber(RoutingCriteria subscriberRoutingCriteria){
		if (subscriberRoutingCriteria == null){
			return 0;
		}

		String targetApp = subscriberRoutingCriteria.get(RoutingProperty.MESSAGE_BUS_URL);
		if (targetApp == null){
			return 0;
		}

		String messageTargetApp = this.getMessageProperties().get(RoutingProperty.MESSAGE_BUS_URL);
		if (targetApp.equals(messageTargetApp)){
			return 2;
		}

		return 0;
	}

	@Deprecated
	public boolean isRegister()
	{
		return isRegister;
	}

	@Deprecated
	public void setRegister(boolean isRegister)
	{
		this.isRegister = isRegister;
	}

	public ComponentType getComponentType()
	{
		return componentType;
	}

	public void setComponentType(ComponentType componentType)
	{
		this.componentType = componentType;
	}

	public List<ResourceCategoryType> getCategoryTypes(){
		return categoryTypes;
	}

	public void setCategoryTypes(List<ResourceCategoryType> categoryTypes){
		this.categoryTypes = categoryTypes;
	}


}
