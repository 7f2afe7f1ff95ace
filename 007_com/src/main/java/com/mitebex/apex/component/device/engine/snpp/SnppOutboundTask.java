/*
 * Sends live notifications over SNPP. A pager message processor splits the notification body, and
 * each string handed to sendNotification goes through an SnppTransport. Before sending, the
 * transport is told the notification and whether the current piece is the last split part. stop
 * disconnects the transport when there is one.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.io.IOException;
import java.util.List;

final class SnppOutboundTask extends AbstractSingleOutboundEngineTask
{
	private OutboundMessageProcessor messageProcessor;

	SnppOutboundTask()
	{
		messageProcessor = new OutboundPagerMessageProcessor();
	}

	public EngineTransport createEngineTransport()
	{
		return new SnppTransport();
	}

	public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String compressedMessage)
		throws IOException
	{
		// The cast holds because createEngineTransport always builds an SnppTransport.
		SnppTransport transport = (SnppTransport) getEngineTransport();
		transport.setMessage(notification);
		// The transport must know the notification and the last-part flag before sendMessage, so
		// these setters come first.
		transport.setLastMessage(isLastSplittedNotification());
		return transport.sendMessage(compressedMessage);
	}

	protected void stop()
	{
		EngineTransport transport = getEngineTransport();
		// stop can run before any transport exists, so a null transport is skipped.
		if (transport != null)
			transport.disconnect();
	}

	protected List<String> getSplittedMessage(LiveNotification notification)
	{
		// The one processor instance is reused, so its provider and context check are reset on
		// every call before splitMessage.
		getMessageProcessor().setProvider(notification.getDeliveryProvider());
		getMessageProcessor().setCheckContext(true);
		return getMessageProcessor().splitMessage(notification.getContentBody(), getDeviceEngine());
	}

	private OutboundMessageProcessor getMessageProcessor()
	{
		return messageProcessor;
	}
}
