/*
 * Sends a notification's text through a GSM modem and turns the outcome into a status response
 * message. createEngineTransport builds the transport from the serial port driver stored in the
 * resource's settings. sendNotification then gives that transport the current engine settings and
 * the notification before writing the text. getSplittedMessage configures the task's single pager
 * message processor from the first modem setting and asks it to assemble and split the text. stop
 * disconnects the transport if one exists.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractSessionOutboundTask;
import com.mitebex.apex.model.engines.settings.GsmEngineSetting;
import com.mitebex.apex.model.engines.settings.GsmModemSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.io.IOException;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

/**
 * Outbound task that sends notifications through a GSM modem.
 *
 */
public class GsmOutboundTask
    extends AbstractSessionOutboundTask {

    /**
     * One processor per task, reconfigured on every getSplittedMessage call, so its settings
     * always reflect the most recently prepared notification.
     */
    private OutboundMessageProcessor messageProcessor = new OutboundPagerMessageProcessor();
    private static final String PORT_DRIVER_KEY = "".intern();

    /**
     * Creates the GSM transport bound to the port driver of the resource.
     */
    @Override
	public EngineTransport createEngineTransport() {

        GsmTransport transport = new GsmTransport();
        // A null setting passes the cast and leaves the transport without a driver; a setting of
        // another type throws ClassCastException here.
        transport.setPortDriver((GsmSerialPortDriver) getResource()
            .getSetting(PORT_DRIVER_KEY));
        return transport;
	}

    @Override
    public ProcessNotificationResponseMessage sendNotification(
        final LiveNotification notification, final String messageText)
        throws IOException, UnsupportedCommOperationException {

        ProcessNotificationResponseMessage response = null;
        // The cast relies on the transport having been built by createEngineTransport above.
        GsmTransport transport = (GsmTransport) getEngineTransport();

        if (transport.isValidPortDriver()) {
            // Settings and notification are set before sendMessage so the send works with the
            // current engine configuration and this notification.
            transport.setEngineSettings(getDeviceEngine().getEngineSettings());
            transport.setNotification(notification);
            transport.sendMessage(messageText);
            // A send that returns normally is reported as delivered to the provider; an
            // IOException or UnsupportedCommOperationException from sendMessage propagates and no
            // response is built.
            response = NotificationStatusEventFactory.getInstance()
                    .createProviderDeliveredEvent(notification.getId(),
                                                  getDeviceEngine().getNode());
        } else {
            logError(LogMessages.GSM_NO_DEVICE_ERROR, getDeviceEngine()
                .getProtocol().toString());
            // The same formatted message text is both logged and carried in the failure event.
            response = NotificationStatusEventFactory.getInstance()
                .createDeliveryFailureNotificationEvent(
                        notification.getId(),
                        logString(LogMessages.GSM_NO_DEVICE_ERROR, getDeviceEngine().getProtocol().toString()), getDeviceEngine().getNode(), true);
        }

        // Both branches assign response, so it is not null when the company name is copied.
        response.setCompanyName(notification.getCompanyName());

        return response;
    }

    @Override
    protected void stop() {
        EngineTransport transport = getEngineTransport();
        // Guards against stop being called when no transport has been obtained.
        if (transport != null) {
            transport.disconnect();
        }
    }

    @Override
    protected List<String> getSplittedMessage(final LiveNotification notification) {

        // Assumes GsmEngineSetting engine settings whose first element is a GsmModemSetting; only
        // that first element is read, and an empty element list throws IndexOutOfBoundsException.
        GsmEngineSetting newGsmSettings = ((GsmEngineSetting)
                getDeviceEngine().getEngineSettings());
        //set properties for message generation
        getMessageProcessor().setCheckContext(true);
        getMessageProcessor().setChoiceMessage(((GsmModemSetting) newGsmSettings
                .getElementSettings().get(0)).getChoiceMessage());
        getMessageProcessor().setDefaultMessage(((GsmModemSetting) newGsmSettings
                .getElementSettings().get(0)).getDefaultMessage());
        getMessageProcessor().setForceToBeOneWay(false);
        getMessageProcessor().setNotificationMessage(((GsmModemSetting) newGsmSettings
                .getElementSettings().get(0)).getNotificationKey());
        getMessageProcessor().setProvider(notification.getDeliveryProvider());
        getMessageProcessor().setResponseKey(((GsmModemSetting) newGsmSettings
                .getElementSettings().get(0)).getResponseKey());
        getMessageProcessor().setResponseMessage(((GsmModemSetting) newGsmSettings
                .getElementSettings().get(0)).getResponseMessage());
        return getMessageProcessor().getAssembledAndSplitMessages(notification, getDeviceEngine());
    }

    private OutboundMessageProcessor getMessageProcessor() {

        return messageProcessor;
    }
}
