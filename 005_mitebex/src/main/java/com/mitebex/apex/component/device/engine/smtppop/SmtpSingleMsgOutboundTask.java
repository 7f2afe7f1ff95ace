/*
 * Outbound SMTP task that sends each notification through an SmtpTransport and hands sending and
 * splitting to its own SmtpOutboundTaskHelper. onBeginProcessNotification arms the helper's
 * attachment flag, so the first send of a notification carries the attachment.
 */
package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

/**
 * Outbound email Engine Task
 */
public class SmtpSingleMsgOutboundTask extends AbstractSingleOutboundEngineTask {
    /** helper class that does the dirty work. */
    private SmtpOutboundTaskHelper helper;

    /**
     * Each task gets its own helper, so the attachment flag and processor settings are not shared
     * between tasks.
     */
    public SmtpSingleMsgOutboundTask() {
        helper = new SmtpOutboundTaskHelper();
    }

    @Override
    public EngineTransport createEngineTransport() {
        return new SmtpTransport();
    }

    @Override
    public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String deliveryMessage) {
        return getHelper().sendNotification(getDeviceEngine(), getEngineTransport(), notification, deliveryMessage);
    }

    @Override
    protected void stop() {
        // Disconnects only when a transport exists, so stop does nothing if none was created.
        EngineTransport transport = getEngineTransport();
        if (transport != null) {
            transport.disconnect();
        }
    }

    @Override
    protected List<String> getSplittedMessage(LiveNotification notification) {
        return getHelper().getSplittedMessage(getDeviceEngine(), notification);
    }
    
    @Override
    protected void onBeginProcessNotification(LiveNotification notification) {
    	getHelper().setAddAttachement(true); 
    }

    private SmtpOutboundTaskHelper getHelper() {
        return helper;
    }
}
