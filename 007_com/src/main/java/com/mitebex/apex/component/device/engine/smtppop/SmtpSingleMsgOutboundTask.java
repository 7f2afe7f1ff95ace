/*
 * Same SMTP wiring as the multiple-message task but on the single outbound task base: a new
 * SmtpTransport serves as engine transport, and sending and splitting go through a per-task
 * SmtpOutboundTaskHelper. The helper gets the device engine, plus the transport when sending.
 */
package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

public class SmtpSingleMsgOutboundTask extends AbstractSingleOutboundEngineTask {
    public EngineTransport createEngineTransport() {
        return new SmtpTransport();
    }

    public ProcessNotificationResponseMessage sendNotification(LiveNotification lNotif, String destAddress) {
        return getHelper().sendNotification(getDeviceEngine(), getEngineTransport(), lNotif, destAddress);
    }

    /**
     * Disconnects only an existing transport, so calling stop before one is created does nothing.
     */
    protected void stop() {
        EngineTransport trans = getEngineTransport();
        if (trans != null) {
            trans.disconnect();
        }
    }

    protected List<String> splitMessage(LiveNotification notification) {
        return getHelper().getSplittedMessage(getDeviceEngine(), notification);
    }

    /**
     * Sets the helper's setAddAttachement flag to true each time this hook runs, before any send
     * that follows it.
     */
    protected void onBeginProcessNotification(LiveNotification notification) {
        getHelper().setAddAttachement(true);
    }

    private SmtpOutboundTaskHelper getHelper() {
        return this.helper;
    }

    private SmtpOutboundTaskHelper helper = new SmtpOutboundTaskHelper();
}
