/*
 * Adds the node wiring to the generic message bus: a node id, a health monitor and a component
 * method caller, all supplied through setters.
 */
package com.mitebex.apex.component.communication;

import com.mitebex.apex.component.monitor.health.HealthMonitor;
import com.mitebex.foundation.component.communication.MessageBus;
import com.mitebex.foundation.component.communication.jms.sink.MethodCaller;

public interface NodeMessageBus extends MessageBus
{
	public void setNodeId(long id);
	public void setHealthMonitor(HealthMonitor monitor);
	public void setComponentMethodCaller(MethodCaller methodCaller);
}
