/*
 * Three callbacks for periodic checks: resource activity, resource expiration and expired voice
 * messages.
 */
package com.mitebex.apex.component.broker.resource;

public interface ResourceBrokerInternalEventListener {
	public void onCheckResourceActivityEvent();
	public void onCheckResourceExpiredEvent();
	public void onCheckVoiceMsgExpiredEvent();	
}
