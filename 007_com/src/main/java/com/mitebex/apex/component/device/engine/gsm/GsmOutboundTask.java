/*
 * Sends notifications through a GSM serial device as a session-based outbound task.
 * createEngineTransport builds a GsmTransport whose port driver comes from a resource setting.
 * sendNotification reuses that transport: it checks the driver, loads the engine settings and the
 * notification, sends one message part and returns a delivered or failure event.
 * getSplittedMessage configures the shared pager processor from the first element setting, and
 * stop disconnects any transport that exists.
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
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.io.IOException;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

public class GsmOutboundTask extends AbstractSessionOutboundTask {
    private static final String SETTING_KEY = decode("");
    private OutboundMessageProcessor messageProcessor;

    /**
     * One processor serves the task for its whole life; getSplittedMessage calls every setter it
     * uses on each call, so those values never carry over from an earlier notification.
     */
    public GsmOutboundTask() {
        messageProcessor = new OutboundPagerMessageProcessor();
    }

    // Strings are stored XOR-encoded.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int[] key = {1, 55, 82, 121, 101};
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    @Override
    public EngineTransport createEngineTransport() {
        GsmTransport engineTransport = new GsmTransport();
        // The cast expects the resource setting to hold a GsmSerialPortDriver; any other type
        // throws ClassCastException, while null passes the cast.
        engineTransport.setPortDriver((GsmSerialPortDriver) getResource().getSetting(SETTING_KEY));
        return engineTransport;
    }

    @Override
    public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String splittedMessage) throws
            IOException, UnsupportedCommOperationException {
        ProcessNotificationResponseMessage result = null;
        // This cast relies on the current transport being the GsmTransport built by
        // createEngineTransport.
        GsmTransport engineTransport = (GsmTransport) getEngineTransport();

        if (engineTransport.isValidPortDriver()) {
            // Settings and notification are pushed into the transport before sendMessage, so each
            // part is sent with the current engine settings and notification.
            engineTransport.setEngineSettings(getDeviceEngine().getEngineSettings());
            engineTransport.setNotification(notification);
            engineTransport.sendMessage(splittedMessage);
            // If sendMessage throws, the exception propagates and no event is created.
            result = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(notification.getId(), getDeviceEngine().getNode());
        } else {
            // The same formatted text is both logged and stored as the failure reason in the
            // event.
            logError(LogMessages.GSM_NO_DEVICE_ERROR, new Object[]{getDeviceEngine().getProtocol().toString()});

            result = NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(notification.getId(),
                    logString(LogMessages.GSM_NO_DEVICE_ERROR, new Object[]{getDeviceEngine().getProtocol().toString()}),
                    getDeviceEngine().getNode());
        }
        // The company name is set after either branch, so delivered and failure events both carry
        // it.
        result.setCompanyName(notification.getCompanyName());
        return result;
    }

    @Override
    protected void stop() {
        EngineTransport engineTransport = getEngineTransport();
        // The null check lets stop run before any transport has been created.
        if (engineTransport != null) engineTransport.disconnect();
    }

    @Override
    protected List<String> getSplittedMessage(LiveNotification notification) {
        // Only element setting 0 is read; an empty list throws IndexOutOfBoundsException at the
        // first get.
        GsmEngineSetting setting = (GsmEngineSetting) getDeviceEngine().getEngineSettings();

        getMessageProcessor().setCheckContext(true);
        getMessageProcessor().setChoiceMessage(setting.getElementSettings().get(0).getChoiceMessage());
        getMessageProcessor().setDefaultMessage(setting.getElementSettings().get(0).getDefaultMessage());
        getMessageProcessor().setForceToBeOneWay(false);
        getMessageProcessor().setNotificationMessage(setting.getElementSettings().get(0).getNotificationKey());
        getMessageProcessor().setProvider(notification.getDeliveryProvider());
        getMessageProcessor().setResponseKey(setting.getElementSettings().get(0).getResponseKey());
        getMessageProcessor().setResponseMessage(setting.getElementSettings().get(0).getResponseMessage());

        return getMessageProcessor().getAssembledAndSplitMessages(notification, getDeviceEngine());
    }

    private OutboundMessageProcessor getMessageProcessor() {
        return messageProcessor;
    }
}
