/*
 * Carries a request to remove a component type's relationship to a list of resource categories.
 * Each instance marks itself transient in its constructor and asks to be posted immediately. It is
 * routed only to subscribers whose MESSAGE_BUS_URL equals the one in its own message properties.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;

import java.util.List;

/**
 * Sent from an Application Component to the Resource Enforcer to remove the broker/resource category relationship
 */
public class ResourceDeregistrationMessage extends MessageBusMessageImpl
{
	private ComponentType componentType;
	private List<ResourceCategoryType> categoryTypes;

	public ResourceDeregistrationMessage()
	{
		setTransient(true);
	}

	/**
	 * Scores 2 on a URL match and 0 otherwise. Null criteria or a subscriber with no URL also
	 * score 0 rather than throwing. Example: subscriber "x" with message "x" gives 2, and
	 * subscriber "x" with no message URL gives 0.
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
		// targetApp is known to be non-null here, so calling equals on it also copes with a
		// missing message URL.
		if (targetApp.equals(messageTargetApp)){
			return 2;
		}

		return 0;
	}

	@Override
	public boolean isImmediatePost()
	{
		return true;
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
