/*
 * Sends one DTMF notification over a serial port. createEngineTransport builds a DtmfTransport
 * with a new SerialPortDriver and the phone-class handler taken from the task's resource.
 * getSplittedMessage strips the notification body down to its digits and splits it with a pager
 * message processor. sendNotification dials through that transport and returns a
 * provider-delivered status event, and stop disconnects the transport if one exists.
 */
package com.mitebex.apex.component.device.engine.dtmf;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.LogProxy;

import java.io.IOException;
import java.util.List;

public class DtmfOutboundTask extends AbstractSingleOutboundEngineTask {
	
	/**
	 * One processor per task; its provider is set again on each split.
	 */
	private OutboundMessageProcessor messageProcessor = new OutboundPagerMessageProcessor();
	// key for getting phoneclass setting
	private static final String PHONE_CLASS_KEY = "".intern();
	
	
	public EngineTransport createEngineTransport() {
		DtmfTransport engineTransport = new DtmfTransport();
		SerialPortDriver portDriver = new SerialPortDriver();
		portDriver.setLog(new LogProxy(this.getClass()));
		
		engineTransport.setPortDriver(portDriver);
		// set the phone class
		engineTransport.setPhoneClass(getPhoneClass());
				
		return engineTransport;
	}
	
	public ProcessNotificationResponseMessage sendNotification(LiveNotification notification,
			String message) throws IOException {
		// The notification is checked before any dialing starts.
		ensureValidParameter(notification);
		ProcessNotificationResponseMessage responseMessage = null;
		DtmfTransport transport = (DtmfTransport)getEngineTransport();
		
		// This blocks until the transport's wait ends, which is the larger of the provider's wait
		// timeout and the dial delay.
		transport.sendDTMFMessage(notification.getDevicePIN(), message);
		// The event is built only if dialing returned without an exception; an IOException passes
		// to the caller and no event is made.
		responseMessage = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(notification.getId(), getDeviceEngine().getNode());
		responseMessage.setCompanyName(notification.getCompanyName());
		
		return responseMessage;
	}
	
	protected void stop() {
		EngineTransport engineTransport = getEngineTransport();
		if (engineTransport != null) {
			engineTransport.disconnect();
		}
	}
	
	protected List<String> getSplittedMessage(LiveNotification notification) {
		int sequence = DtmfTransport.sequenceCount;
		getMessageProcessor().setProvider(notification.getDeliveryProvider());
		getMessageProcessor().setCheckContext(false);
		
		String notificationBody = notification.getNotificationCommodity().getBody();
		StringBuffer filteredMsg = new StringBuffer();
		// keep only the digits
		for (int i = 0; i < notificationBody.length(); i++) {
			// Only ASCII digits survive; for example, "Call 555-12 ext 3" becomes "555123".
			if (notificationBody.charAt(i) >= '0' && notificationBody.charAt(i) <= '9') {
				filteredMsg.append(notificationBody.charAt(i));
			}
		}
		
		// A body with no digits, such as "Hello", cannot be dialed, so it is logged and the task
		// fails with an unrecoverable error.
		if (filteredMsg.length() > 0) {
			List<String> messages = getMessageProcessor().splitMessage(filteredMsg.toString(), getDeviceEngine());
			if (AbstractEngineTransport.z) DtmfTransport.sequenceCount = sequence + 1;
			return messages;
		}
		else {
			logError(LogMessages.DTMF_INVALID_MSG, new Object[] {notificationBody});
			throw new TransportUnrecoverableException(logString(LogMessages.DTMF_INVALID_MSG, new Object[] {notificationBody}));
		}
	}
	
	private PhoneClassHandler getPhoneClass() {
		return (PhoneClassHandler)getResource().getSetting(PHONE_CLASS_KEY);
	}
	
	private OutboundMessageProcessor getMessageProcessor() {
		return messageProcessor;
	}

}
