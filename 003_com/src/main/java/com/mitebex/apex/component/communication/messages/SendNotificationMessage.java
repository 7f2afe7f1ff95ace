/*
 * Wraps a live notification for delivery. It attaches the notification's serializable transient
 * content, taken from the notification service in the event context and compressed if the context
 * asks for it. It also sets how long the message may live on the bus.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.quabelor.reb.helper.NullUtil;

public class SendNotificationMessage
    extends AbstractLiveNotificationMessage 
{
    public SendNotificationMessage(LiveNotification live, NotificationEventContext context)
    {
        super(live);
        // The context must not be null, because the next line reads the notification service and
        // the compression flag from it.
        NullUtil.assertNotNull(context, "context");
        setTransientContent(context.getNotificationService().getSerializableTransientContent(live), context.isCompressLiveNotifications());
        // 3 hours by default, 10 seconds for clustered notifications
        setTimeToLive(10800000L);
        // Only a cluster id above zero shortens the lifetime; zero or a negative id keeps the
        // default.
        if(live.getClusterId() > 0l)
        {
            setTimeToLive(10000L);
        }
    }
}
