/*
 * Outbound SMTP task that sends a notification as several split messages. Splitting and sending
 * are handed to an SmtpOutboundTaskHelper that the task owns, over the SmtpTransport made by
 * createEngineTransport. onBeginProcessNotification sets the helper's attachment flag to true, and
 * stop disconnects the transport.
 */
package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

public class SmtpMultipleMsgOutboundTask extends AbstractBunchOutboundEngineTask {
    private SmtpOutboundTaskHelper helper;

    public SmtpMultipleMsgOutboundTask() {
        this.helper = new SmtpOutboundTaskHelper();
    }

    @Override
    public EngineTransport createEngineTransport() {
        return new SmtpTransport();
    }

    @Override
    public ProcessNotificationResponseMessage sendNotification(final LiveNotification notification, final String splitMessage) {
        return this.getHelper().sendNotification(this.getDeviceEngine(), this.getEngineTransport(), notification, splitMessage);
    }

    @Override
    protected void stop() {
        final EngineTransport transport = this.getEngineTransport();
        // stop may run before any transport has been created, so a null transport is skipped.
        if (transport != null) {
            transport.disconnect();
        }
    }

    @Override
    protected List<String> getSplittedMessage(final LiveNotification currentNotification) {
        return this.getHelper().getSplittedMessage(this.getDeviceEngine(), currentNotification);
    }

    @Override
    protected void onBeginProcessNotification(final LiveNotification currentNotification) {
        this.getHelper().setAddAttachement(true);
    }

    private SmtpOutboundTaskHelper getHelper() {
        return this.helper;
    }
}
