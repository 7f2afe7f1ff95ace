/*
 * Notice that a resource item changed, naming the item by identifier, domain and resource set
 * type. Receiving brokers reload the item from the database using these three values. None of the
 * fields is checked, so any of them may be null.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

/**
 * Sent by a Resource Broker to the other brokers: the named resource item changed and is to be
 * reloaded from the database into their local datastores.
 */
public class ResourceBroadcastMessage extends MessageBusMessageImpl
{
	private String itemIdentifer;
	private String domain;
	private ResourceSetType setType;

	public String getItemIdentifer()
	{
		return itemIdentifer;
	}

	public void setItemIdentifer(String itemIdentifer)
	{
		this.itemIdentifer = itemIdentifer;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public ResourceSetType getSetType()
	{
		return setType;
	}

	public void setSetType(ResourceSetType setType)
	{
		this.setType = setType;
	}
}
