/*
 * Sends each split part of a live notification through a WctpTransport. getSplittedMessage splits
 * the notification body with a pager message processor set up for the notification's delivery
 * provider. sendNotification gives each part to the transport, marking whether it is the last
 * part, and stop disconnects the transport if one exists.
 */
package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

/**
 * Outbound task that sends notifications through a WCTP transport.
 */
final class WctpOutboundTask extends AbstractSingleOutboundEngineTask {
	/**
	 * Each task has one processor, which is set up again for every notification in
	 * getSplittedMessage.
	 */
	private OutboundMessageProcessor messageProcessor = new OutboundPagerMessageProcessor();
	
	@Override
	public AbstractEngineTransport createEngineTransport() {
		return new WctpTransport();
	}
	
	/**
	 * Sends the notification to the given address.
	 * @param n
	 * @param deliveryAddress
	 * @return ProcessNotificationResponseMessage
	 */
	@Override
	public ProcessNotificationResponseMessage sendNotification(LiveNotification n, String deliveryAddress) {
		// The cast expects the transport built by createEngineTransport.
		final WctpTransport transport = (WctpTransport) getEngineTransport();
		
		transport.setMessage(n);
		// The last-part flag and the message must both be set on the transport before sendMessage
		// is called.
		transport.setLastMessage(isLastSplittedNotification());
		
		return transport.sendMessage(deliveryAddress);
	}
	
	/**
 	 * Disconnects from the WCTP gateway.
 	 */
	@Override
	protected void stop() {
		final EngineTransport transport = getEngineTransport();
		
		// The transport is null if none has been created yet.
		if (transport != null) {
			transport.disconnect();
		}
	}

	@Override
	protected List<String> getSplittedMessage(LiveNotification n) {
		// The provider and context check are set on the shared processor before each split, so the
		// settings left by an earlier notification are replaced.
		this.getMessageProcessor().setProvider(n.getDeliveryProvider());
		this.getMessageProcessor().setCheckContext(true);
		
		return this.getMessageProcessor().splitMessage(n.getNotificationCommodity().getBody(), getDeviceEngine());
	}
	
	private OutboundMessageProcessor getMessageProcessor() {
		return this.messageProcessor;
	}
}
