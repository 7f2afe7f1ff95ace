package com.mitebex.apex.component.monitor.health;

import java.util.List;

/**
 * Checks service provider and agent status conditions once an interval.
 */

public interface ServiceProviderMonitor
{
	/**
	 * Determine if any status changes have occured since the last check.
	 * @return a list of status changes for a health event subsystem to process.
	 * The list may or may not be empty. 
	 */
	public List<HealthEvent> checkServiceProviderFailures();
	
	/**
	 * This service provider has already been reported as failed.
	 * @param serviceProviderId
	 */
	public void userServiceProviderNotified(long serviceProviderId);
	public void protocolProviderNotified(long protocolProviderId);
}
