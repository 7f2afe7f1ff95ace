package com.mitebex.apex.component.hub;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This is a list of all of the service providers that we know about,
 * and for each provider, what services they have.
 * This information is used for routing and also for determining what
 * services the hub can provide.
 */
public class ExternalServiceProviderList {
	private Map<String, Set<String>> providerList;
	
	
	/**
	 * Converts (de-serialize) a String in the format as produced by {@link #toRoutingString()} to a
	 * new instance of this class.
	 * @param routingString
	 * @return A new instance representing the values passed.
	 */
	static public ExternalServiceProviderList fromRoutingString(String routingString) {
		
		
		return (ExternalServiceProviderList)getXStream().fromXML(routingString);
	}
	
	/**
	 * This converts (serialized) this class to a String. See {@link #fromRoutingString(String)} to
	 * reverse this process.
	 * @return The routing string.
	 */
	public String toRoutingString() {
		
		return getXStream().toXML(this);
	}
	
	public void addServiceProvider(String serviceProviderName) {
		
		if(getProviderList().containsKey(serviceProviderName)) {
			// Service provider already exists.
			return;
		}
		
		getProviderList().put(serviceProviderName, new HashSet<String>());
	}
	
	public void removeServiceProvider(String serviceProviderName) {
		
		getProviderList().remove(serviceProviderName);
	}
	
	/**
	 * Replaces the services of the specified provider, stored in lower case.
	 * 
	 * @param serviceProviderName
	 * @param services
	 */
	public void updateServices(String serviceProviderName, Set<String> services) {
		
		Set<String> lowercaseServiceSet = new HashSet<String>();
		
		for(String service : services) {
			lowercaseServiceSet.add(service.toLowerCase());
		}
		
		// This also adds the provider if it is not yet in the list.
		getProviderList().put(serviceProviderName, lowercaseServiceSet);
	}
	
	/**
	 * Determines whether a specific service is contained by the specified provider.
	 * The comparison is done as a case-insensitive comparison.
	 * 
	 * @param serviceProviderName The service provider name.
	 * @param service The service.
	 * @return <code>true</code> if the provider has the specified service.
	 */
	public boolean containsService(String serviceProviderName, String service) {
		
		// Are we in the list?
		if(getProviderList().containsKey(serviceProviderName)) {
			
			Set<String> services = getProviderList().get(serviceProviderName);
			if(services.contains(service.toLowerCase())) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Determines whether the specified service is available.
	 * 
	 * @param service The service.
	 * @return <code>true</code> if at least one provider has the specified service.
	 */
	public boolean containsService(String service) {
		
		for(String serviceProviderName : getProviderList().keySet()) {
			if(getProviderList().get(serviceProviderName).contains(service.toLowerCase())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Determines whether the provider exists in this list. If so, it may have services.
	 * @param serviceProviderName The service provider name.
	 * @return <code>true</code> if the provider is in the list.
	 */
	public boolean containsServiceProvider(String serviceProviderName) {
		
		return getProviderList().containsKey(serviceProviderName);
	}
	
	//***************** private methods
	
	private Map<String, Set<String>> getProviderList() {
		
		if(providerList == null) {
			providerList = Collections.synchronizedMap(new HashMap<String, Set<String>>());
		}
		return providerList;
	}

	private static transient XStream xstream;
	private static XStream getXStream() {
		
		if(xstream == null) {
			XStream configured = new XStream();
			configured.addPermission(NoTypePermission.NONE);
			configured.addPermission(NullPermission.NULL);
			configured.addPermission(PrimitiveTypePermission.PRIMITIVES);
			configured.allowTypes(new Class[] {
				ExternalServiceProviderList.class,
				String.class,
				HashMap.class,
				HashSet.class,
				Collections.synchronizedMap(new HashMap<String, Set<String>>()).getClass()
			});
			xstream = configured;
		}
		return xstream;
	}
}
