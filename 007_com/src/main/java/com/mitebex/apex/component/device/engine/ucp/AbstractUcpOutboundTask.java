/*
 * Sends one message text for a notification over this task's UCP transport and reports the
 * provider as delivered once the send call returns. The transport must be a UcpTransport, and it
 * gets the engine settings and the notification before the text. Message splitting goes through
 * one pager processor per task, which is set up again on each call.
 */
package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

public abstract class AbstractUcpOutboundTask extends AbstractBunchOutboundEngineTask
{
	private OutboundMessageProcessor messageProcessor = new OutboundPagerMessageProcessor();
	
	@Override
	public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String message)
	{
		// The cast throws ClassCastException if the engine transport is any other type.
		UcpTransport ucpTransport = (UcpTransport) this.getEngineTransport();

		ucpTransport.setEngineSettings(getDeviceEngine().getEngineSettings());
		ucpTransport.setMessage(notification);
		ucpTransport.sendUcpMessage(message);

		ProcessNotificationResponseMessage rv = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(notification.getId(), this.getDeviceEngine().getNode());
		rv.setCompanyName(notification.getCompanyName());
		return rv;
	}

	@Override
	protected void stop()
	{
		EngineTransport transport = getEngineTransport();
		if ( transport != null )
		{
			transport.disconnect();
		}
	}
	
	@Override
	protected List<String> getSplittedMessage(LiveNotification notification)
	{
		// Provider and check-context are set on the shared processor right before splitting, so
		// one call's settings carry over to the next call on the same task.
		getMessageProcessor().setProvider(notification.getDeliveryProvider());
		getMessageProcessor().setCheckContext(true);
		
		return getMessageProcessor().splitMessage(notification.getNotificationCommodity().getBody(), getDeviceEngine());
	}

	private OutboundMessageProcessor getMessageProcessor()
    {
    	return messageProcessor;
    }
}
