/*
 * Delivers one notification over the MAPI transport and reports it as delivered.
 * getSplittedMessage builds the plain-text parts with the email processor, configured from the
 * first element setting. sendNotification gives the transport the engine settings and the note,
 * builds an HTML version with the HTML processor, writes both to the device PIN, and returns a
 * provider-delivered event stamped with the note's company name. The addAttachement flag is shared
 * between calls: onBeginProcessNotification sets it, and the first sendNotification after that
 * clears it.
 */
package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.misc.OutboundEmailMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundHtmlMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.model.engines.settings.MapiEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

/**
 * Task that deliverer notifications that need to be sent over email transport
 * 
 */
final class MapiOutboundTask extends AbstractSingleOutboundEngineTask {

    /**
     * Both processors are created once per task and reused for every notification, so each call
     * resets their parameters before assembling.
     */
    private OutboundMessageProcessor messageProcessor = new OutboundEmailMessageProcessor();
    private OutboundMessageProcessor htmlMessageProcessor = new OutboundHtmlMessageProcessor();
    /**
     * True only between onBeginProcessNotification and the next write. It decides whether the
     * transport adds an attachment.
     */
    private boolean addAttachement;
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask#createEngineTransport()
     */
    @Override
    public EngineTransport createEngineTransport() {
        return new MapiOutboundTransport();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask#sendNotification(com.mitebex.apex.model.notifications.live.LiveNotification, java.lang.String)
     */
    @Override
    public ProcessNotificationResponseMessage sendNotification(LiveNotification note, String message) {
        // The cast relies on the transport having been made by createEngineTransport. Any other
        // EngineTransport would throw ClassCastException here.
        MapiOutboundTransport engineTransport = (MapiOutboundTransport) getEngineTransport();
        engineTransport.setEngineSettings(getDeviceEngine().getEngineSettings());
        engineTransport.setNotification(note);
        
        MapiEngineSetting tempSettings =
            ((MapiEngineSetting) getDeviceEngine().getEngineSettings());
        setProcessorParameters(getHtmlMessageProcessor(), tempSettings, note);
        // Only the first assembled HTML part is sent with each write. An empty result list would
        // throw IndexOutOfBoundsException.
        String htmlMessage = getHtmlMessageProcessor().getAssembledAndSplitMessages(note, getDeviceEngine()).get(0);
        
        engineTransport.write(note.getDevicePIN().toString(), message, htmlMessage, isAddAttachement());
        
        // Clearing the flag after the first write means later writes for the same notification go
        // out without the attachment, until onBeginProcessNotification sets it again.
        setAddAttachement(false);
        
        // The delivered event is built only after write returns. An exception from write therefore
        // leaves no delivered status.
        ProcessNotificationResponseMessage msg = 
            NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(note.getId(), 
                    getDeviceEngine().getNode());
        msg.setCompanyName(note.getCompanyName());
        return msg;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask#stop()
     */
    @Override
    public void stop() {
        // The transport may not exist yet if the task never ran, so disconnect is called only when
        // it is non-null.
        EngineTransport engineTransport = getEngineTransport();
        if (engineTransport != null) {
            engineTransport.disconnect();
        }
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.device.engine.tasks.AbstractOutboundEngineTask#getSplittedMessage(com.mitebex.apex.model.notifications.live.LiveNotification)
     */
    @Override
    protected List<String> getSplittedMessage(LiveNotification note) {
        // Always false, so this path never forces one-way messages, unlike setProcessorParameters
        // when there are no element settings.
        boolean isCEL = false;
        MapiEngineSetting currentSettings = (MapiEngineSetting)getDeviceEngine().getEngineSettings();
        getMessageProcessor().setCheckContext(true);
        // Requires at least one element setting, because index 0 is read without a size check.
        // Unlike the HTML path, this one also sets the default message.
        getMessageProcessor().setChoiceMessage(currentSettings.getElementSettings().get(0).getChoiceMessage());
        getMessageProcessor().setDefaultMessage(currentSettings.getElementSettings().get(0).getDefaultMessage());
        getMessageProcessor().setForceToBeOneWay(isCEL);
        getMessageProcessor().setNotificationMessage(currentSettings.getElementSettings().get(0).getNotificationKey());
        getMessageProcessor().setProvider(note.getDeliveryProvider());
        getMessageProcessor().setResponseKey(currentSettings.getElementSettings().get(0).getResponseKey());
        getMessageProcessor().setResponseMessage(currentSettings.getElementSettings().get(0).getResponseMessage());

        List<String> messageParts = getMessageProcessor().getAssembledAndSplitMessages(note, getDeviceEngine());

        return messageParts;
    }

    private void setProcessorParameters(OutboundMessageProcessor processor, MapiEngineSetting mapiSettings, LiveNotification note) {
        processor.setCheckContext(true);
        
        // With no element settings the message is forced to be one-way, and the choice,
        // notification and response texts are not set.
        if (mapiSettings.getElementSettings().size() <= 0) {
            processor.setForceToBeOneWay(true);
        } else {
            processor.setForceToBeOneWay(false);
            processor.setChoiceMessage(mapiSettings.getElementSettings().get(0).getChoiceMessage());
            processor.setNotificationMessage(mapiSettings.getElementSettings().get(0).getNotificationKey());
            processor.setResponseKey(mapiSettings.getElementSettings().get(0).getResponseKey());
            processor.setResponseMessage(mapiSettings.getElementSettings().get(0).getResponseMessage());
        }
        
        // The provider is set in both branches, because it comes from the note rather than the
        // settings.
        processor.setProvider(note.getDeliveryProvider());
    }

    @Override
    protected void onBeginProcessNotification(LiveNotification note) {
        // Marks the start of a notification so that its first write carries the attachment.
        setAddAttachement(true);
    }

    /**
     * @return Returns the addAttachement.
     */
    private boolean isAddAttachement() {
        return this.addAttachement;
    }

    /**
     * @param addAttachement The addAttachement to set.
     */
    private void setAddAttachement(boolean addAttachement) {
        this.addAttachement = addAttachement;
    }

    /**
     * @return the messageProcessor
     */
    private OutboundMessageProcessor getMessageProcessor() {
        return messageProcessor;
    }

    /**
     * @return the htmlMessageProcessor
     */
    private OutboundMessageProcessor getHtmlMessageProcessor() {
        return htmlMessageProcessor;
    }

}
