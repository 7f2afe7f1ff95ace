package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.model.notifications.live.LiveNotification;

public interface UcpTransport extends EngineTransport
{
	/**
	 * Sends a UCP transaction to the Device
	 *
	 * @param message
	 * 			  a String to be sent in the message
	 */
	public void sendUcpMessage(String message);

	/**
	 * @return getter for the message
	 */
	public LiveNotification getMessage();

	/**
	 * @param message
	 * 			  sets the message
	 */
	public void setMessage(LiveNotification message);
}
