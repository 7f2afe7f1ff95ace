/*
 * Sends notification text over XMPP. Bodies are split by a pager message processor, text is sent
 * through a JabberTransport that this task creates, and a provider-delivered status event is
 * returned. The transport is told the current notification before each send because it addresses
 * the chat to that notification's device PIN. Stopping the task disconnects its transport.
 */
package com.mitebex.apex.component.device.engine.jabber;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

/**
 * This class is the EngineTask which instruments the Jabber transport to
 * send notifications as XMPP chat messages.
 */
public class JabberOutboundTask extends AbstractBunchOutboundEngineTask {
	private OutboundMessageProcessor messageProcessor;

	public JabberOutboundTask() {
		super();
		messageProcessor = new OutboundPagerMessageProcessor();
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.component.device.engine.EngineTask#createEngineTransport()
	 */
	public EngineTransport createEngineTransport() {
		return new JabberTransport();
	}

	public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String message) {
		int counter = JabberTransport.counter;
		JabberTransport transport = (JabberTransport) this.getEngineTransport();
		// Must come before sendMessage, which reads this notification's device PIN as the chat
		// recipient.
		transport.setMessage(notification);
		transport.sendMessage(message);

		// Built only after sendMessage returns; a failed send throws
		// TransportRecoverableException, so no event is created.
		ProcessNotificationResponseMessage output = NotificationStatusEventFactory.getInstance()
				.createProviderDeliveredEvent(notification.getId(), getDeviceEngine().getNode());

		output.setCompanyName(notification.getCompanyName());
		// When the shared flag AbstractEngineTransport.z is set, the shared
		// JabberTransport.counter becomes the value read at the start of this call plus one.
		boolean i = AbstractEngineTransport.z;
		if (i) {
			JabberTransport.counter = ++counter;
		}
		return output;

	}

	protected void stop() {
		EngineTransport transport = this.getEngineTransport();
		// A task that never got a transport has nothing to close.
		if (transport != null) {
			transport.disconnect();
		}
	}

	protected List<String> getSplittedMessage(LiveNotification notification) {
		// The processor takes this notification's delivery provider before it splits the body.
		this.getMessageProcessor().setProvider(notification.getDeliveryProvider());
		this.getMessageProcessor().setCheckContext(true);
		return this.getMessageProcessor().splitMessage(
				notification.getNotificationCommodity().getBody(), this.getDeviceEngine());

	}

	private OutboundMessageProcessor getMessageProcessor() {
		return messageProcessor;
	}

}
