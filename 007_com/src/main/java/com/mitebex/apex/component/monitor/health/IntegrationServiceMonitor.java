package com.mitebex.apex.component.monitor.health;

import java.util.List;
import java.util.Map;

public interface IntegrationServiceMonitor {
	/**
	 * @param incomingServices
	 * @return the resulting health events
	 */
	public List<HealthEvent> checkIntegrationServices(Map incomingServices);
}
