package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask;
import com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask.QueryResult;
import com.mitebex.apex.model.notifications.live.LiveNotification;

/** Custom Query Monitoring Engine Task used for SNPP transports
  */
final class SnppQueryTask extends AbstractQueryEngineTask
{
    /**
     * @return {@link EngineTransport} - gets the SnppTransport engine for this class
     */
    @Override
    public EngineTransport createEngineTransport()
    {
        return new SnppTransport();
    }

    /**
     * Queries the status of the notification through the SNPP transport.
     *
     * @return {@link ProcessNotificationResponseMessage}
     *
     * @see com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask#doQuery()
     */
    @Override
    public ProcessNotificationResponseMessage doQuery()
    {
        ProcessNotificationResponseMessage message = null;
        SnppTransport queryTransport = (SnppTransport)getEngineTransport();
        LiveNotification notification = getQueryWork();
        QueryResult queryResult = queryTransport.query(notification.getNotificationCommodity().getStringListValue("").toArray(new String[2]));
        if (queryResult == QueryResult.MSG_REPLIED)
        {
            message = NotificationStatusEventFactory.getInstance().createNotificationEvent(notification.getId(), convertStatus(queryResult), getDeviceEngine().getNode());
            message.setStringValue("", getReply());
        }
        else
            message = NotificationStatusEventFactory.getInstance().createNotificationEvent(notification.getId(), convertStatus(queryResult), getDeviceEngine().getNode());

            message.setCompanyName(notification.getCompanyName());
        return message;
    }

    /**
     * Returns the reply sent via SNPP by the contact.
     *
     * @return String reply (message)
     */
    private String getReply()
    {
        return ((SnppTransport)getEngineTransport()).getReply();
    }

    /**
     * Disconnects the engine transport if there is one.
     */
    @Override
    protected void stop()
    {
        EngineTransport transport = getEngineTransport();
        if (transport != null)
            transport.disconnect();
    }
}
