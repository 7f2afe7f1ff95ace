package com.mitebex.apex.component.hub;

import com.thoughtworks.xstream.XStream;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * List of service providers and their services. 
 * This object is used in the hub for routing external service messages.
 */

public class ExternalServiceProviderList {

	private Map<String, Set<String>> providerList;
	private static transient XStream xstream;

	private static XStream getXStream()
	{
		if (xstream == null) {
			xstream = new XStream();
			// Only allow the types that make up a provider list to be deserialized
			XStream.setupDefaultSecurity(xstream);
			xstream.allowTypes(new Class[] { ExternalServiceProviderList.class });
		}
		return xstream;
	}
	
	/**
	 * Creates a list from an external service routing string
	 * @param routingString The external service routing string
	 * @return The provider list
	 */
	public static ExternalServiceProviderList fromRoutingString(String routingString)
	{
		return (ExternalServiceProviderList)getXStream().fromXML(routingString);
	}
	
	/**
	 * Converts an external service list to a routing string
	 * @return An external service routing string.
	 */
	public String toRoutingString()
	{
		return getXStream().toXML(this);
	}
	/**
	 * Adds a provider to the routing list
	 * @param providerAddress The provider's address
	 */
	public void addServiceProvider(String providerAddress)
	{
		if (getProviderList().containsKey(providerAddress))
		{
			return;
		}

		Set<String> servicesSet = new HashSet<String>();
		getProviderList().put(providerAddress, servicesSet);
	}

	/**
	 * Removes a service provider from the routing list
	 * @param providerAddress The provider's address
	 */
	public void removeServiceProvider(String providerAddress)
	{
		getProviderList().remove(providerAddress);
	}

	/**
	 * Updates provider and their list of services in the hub routing list
	 * @param providerAddress The address of the provider
	 * @param servicesSet The services provided by each provider
	 */
	public void updateServices(String providerAddress, Set<String> servicesSet)
	{
		Set<String> serviceSetLowerCase = new HashSet<String>();
		for (String service : servicesSet)
		{
			//lowercase everything on this end. All calls to the services list must be lowercase
			serviceSetLowerCase.add(service.toLowerCase());
		}
		getProviderList().put(providerAddress, serviceSetLowerCase);
	}

	/**
	 * Checks to see if the list contains a service for a given provider
	 * @param providerAddress The host name of the provider
	 * @param deviceType The device type of the service.
	 * @return true if found; false otherwise.
	 */
	public boolean containsService(String providerAddress, String deviceType)
	{
		if ((getProviderList().containsKey(providerAddress)) && 
			(getProviderList().get(providerAddress).contains(deviceType.toLowerCase())))
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks to see if the list contains a device type
	 * @param deviceType The device type of the service.
	 * @return true if the device type was found; false otherwise.
	 */
	public boolean containsService(String deviceType)
	{
		for (String providerName: getProviderList().keySet())
		{
			if (getProviderList().get(providerName).contains(deviceType.toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks to see if the list contains a provider
	 * @param providerAddress The host name of the provider
	 * @return true if the provider was found; false otherwise.
	 */
	public boolean containsServiceProvider(String providerAddress)
	{
		if (getProviderList().containsKey(providerAddress))
		{
			return true;
		}
		return false;
	}

	private Map<String, Set<String>> getProviderList()
	{
		if (providerList == null)
		{
			providerList = Collections.synchronizedMap(new HashMap<String, Set<String>>());
		}
		return providerList;
	}
}
