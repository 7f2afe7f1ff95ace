package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.model.engines.settings.SmppEngineSetting;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

/**
 * <p>
 * The Class SmppOutboundTaskHelper.
 * </p>
 */
public class SmppOutboundTaskHelper extends TelviRoObject
{
    /** The device engine. */
    private SmppDeviceEngine deviceEngine;
    /** The message processor. */
    private OutboundMessageProcessor messageProcessor = new OutboundPagerMessageProcessor();

    /**
     * Instantiates a new smpp task helper class
     * 
     * @param deviceEngine device engine
     */
    public SmppOutboundTaskHelper(SmppDeviceEngine deviceEngine)
    {
        this.deviceEngine = deviceEngine;
    }

    /**
     * Send a message via SMPP
     * 
     * @param output instance of an message output class
     * @param server server setting instance
     * @param live notification instance
     * @param message message text
     * @param serialNumber serial number of message
     */
    protected void sendMessage(AbstractSmppOutboundTransport output, SmppServerSetting server, LiveNotification live,
            String message, int serialNumber)
    {
        output.setServer(server);
        output.setNotification(live);

        String smppMessageID = output.sendMessage(message);

        SmppDeviceEngine engine = getDeviceEngine();
        SmppPersistentTask task = new SmppPersistentTask();
        task.setDeviceEngine(engine);
        task.setSmppMessageID(smppMessageID);
        task.setLiveNotificationID(live.getId());

        ProcessNotificationResponseMessage response = NotificationStatusEventFactory
                .getInstance().createProviderDeliveredEvent(live.getId(), getDeviceEngine().getNode());
        response.setSerialNumber(serialNumber);
        response.setCompanyName(live.getCompanyName());

        task.setEvent(response);

        engine.getEngineThreadPool().submit(task);
    }

    /**
     * Format a message into chunks
     * 
     * @param live notification instance
     * @return list of formatted message chunks
     */
    protected List<String> getSplittedMessage(LiveNotification live)
    {
        SmppEngineSetting settings = (SmppEngineSetting) getDeviceEngine().getEngineSettings();
        getMessageProcessor().setCheckContext(true);
        getMessageProcessor().setChoiceMessage(settings.getServerSettings().get(0).getChoiceMessage());
        getMessageProcessor().setDefaultMessage(settings.getServerSettings().get(0).getDefaultMessage());
        getMessageProcessor().setForceToBeOneWay(false);
        getMessageProcessor().setNotificationMessage(settings.getServerSettings().get(0).getNotificationKey());
        getMessageProcessor().setProvider(live.getDeliveryProvider());
        getMessageProcessor().setResponseKey(settings.getServerSettings().get(0).getResponseKey());
        getMessageProcessor().setResponseMessage(settings.getServerSettings().get(0).getResponseMessage());
        return getMessageProcessor().getAssembledAndSplitMessages(live, getDeviceEngine());
    }

    /**
     * Gets the device engine.
     * 
     * @return the deviceEngine
     */
    private SmppDeviceEngine getDeviceEngine()
    {
        return deviceEngine;
    }

    /**
     * Gets the message processor.
     * 
     * @return the messageProcessor
     */
    private OutboundMessageProcessor getMessageProcessor()
    {
        return messageProcessor;
    }
}
