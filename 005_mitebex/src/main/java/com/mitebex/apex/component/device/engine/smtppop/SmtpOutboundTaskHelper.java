/*
 * Sends SMTP notifications for an outbound task and splits notification text into messages. It
 * keeps one email processor and one HTML processor and reconfigures the one in use from the
 * engine's email settings before each use. Settings from an earlier call stay on a processor until
 * they are overwritten. sendNotification prepares an SmtpTransport, writes an assembled HTML
 * message and returns a provider-delivered event. The attachment flag, armed by the owning task,
 * is consumed by the first send and then cleared.
 */
package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.misc.OutboundEmailMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundHtmlMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.model.engines.settings.EmailEngineSetting;
import com.mitebex.apex.model.engines.settings.EmailEngineSettingElement;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

/**
 * This class helps SmtpSingleMsgOutboundTask and SmtpMultipleMsgOutboundTask.
 * They both call methods in this class to send notifications.
 */
public class SmtpOutboundTaskHelper extends TelviRoObject {

	private OutboundMessageProcessor emailMessageProcessor = new OutboundEmailMessageProcessor();
    private OutboundMessageProcessor htmlMessageProcessor = new OutboundHtmlMessageProcessor();
    /**
     * Tells whether the next write includes the attachment; sendNotification resets it to false
     * after each write, so in a run of sends for one notification only the first carries it.
     */
    private boolean addAttachement;
    
    /**
     * Compared case-insensitively with the first settings element's type to decide whether
     * processing is forced to one-way.
     */
    private static final String ELEMENT_TYPE_TEXT = decode("");

    /**
     * Send notification via SMTP transport, using the first assembled HTML
     * message as the body.
     */
    ProcessNotificationResponseMessage sendNotification(DeviceEngine engine, EngineTransport transport, 
                                                        LiveNotification notification, String deliveryMessage) {
        // The transport must be an SmtpTransport and the engine settings an EmailEngineSetting,
        // otherwise these casts throw ClassCastException.
        EngineTransport smtpChannel = (SmtpTransport) transport;
        EmailEngineSetting engineSettings = (EmailEngineSetting) engine.getEngineSettings();
        // The response is built before the write as a provider-delivered event for this
        // notification and node; it is returned unless the write throws.
        ProcessNotificationResponseMessage response = NotificationStatusEventFactory.getInstance()
                                                      .createProviderDeliveredEvent(notification.getId(),
                                                                                    engine.getNode());
        response.setCompanyName(notification.getCompanyName());

        ((SmtpTransport) smtpChannel).setEngineSettings(engineSettings);
        ((SmtpTransport) smtpChannel).setMessage(notification);
        
        // The HTML processor is configured first, so its one-way flag, keys and provider apply to
        // the message assembled for the write.
        setProcessorParameters(getHtmlMessageProcessor(), engineSettings, notification);
        
        // write input message, always using the message at index 0
        ((SmtpTransport) smtpChannel).write(deliveryMessage, 
        		(String) getHtmlMessageProcessor().getAssembledAndSplitMessages(notification, engine).get(0),
        		isAddAttachement()); 
        
        //the attachment should be added to the first message if there are multiple
        setAddAttachement(false);
        
        return response;
    }

    /**
     * Get list of strings that have input messages of notification. OneWayMessage
     * have only one input message.
     */
    protected List<String> getSplittedMessage(DeviceEngine engine, LiveNotification notification) {
    	
        EmailEngineSetting engineSettings = (EmailEngineSetting) engine.getEngineSettings();
        setProcessorParameters(getEmailMessageProcessor(), engineSettings, notification);
        // Uses the email processor rather than the HTML one, so the split list and the sent HTML
        // body come from separately configured processors.
        return getEmailMessageProcessor().getAssembledAndSplitMessages(notification, engine);
    }

    /**
     * All values come from the first settings element; further elements are ignored. With no
     * elements, only the one-way flag and provider are set, so the choice message, keys and
     * response message keep whatever an earlier call left on this processor.
     */
    private void setProcessorParameters(OutboundMessageProcessor processor, EmailEngineSetting engineSettings, LiveNotification notification){
        processor.setCheckContext(true);
        
        /*  If no engine settings, then we depend on the delivery provider's behavior
         *  to determine how to process data. */
        if (engineSettings.getElementSettings().size() <= 0) {
        	// Inside this branch the argument is always true, so one-way is forced whenever no
        	// element settings exist.
        	processor.setForceToBeOneWay(engineSettings.getElementSettings().size() <= 0);
        	processor.setProvider(notification.getDeliveryProvider());
        	
        // Engine settings are present and are being used to determine how to process the message.
        } else { 
        
            // One-way is forced only when the first element's type equals ELEMENT_TYPE_TEXT,
            // ignoring case; a null type throws NullPointerException here.
            processor.setForceToBeOneWay(((EmailEngineSettingElement) engineSettings.getElementSettings().get(0)).getType()
                    .equalsIgnoreCase(ELEMENT_TYPE_TEXT));
            processor.setChoiceMessage(((EmailEngineSettingElement) engineSettings.getElementSettings().get(0)).getChoiceMessage());
            processor.setNotificationMessage(((EmailEngineSettingElement) engineSettings.getElementSettings().get(0)).
                    getNotificationKey());
            processor.setResponseKey(((EmailEngineSettingElement) engineSettings.getElementSettings().get(0)).
                    getResponseKey());
            processor.setResponseMessage(((EmailEngineSettingElement) engineSettings.getElementSettings().get(0)).
                    getResponseMessage());
            processor.setProvider(notification.getDeliveryProvider());
        }
    }

    private boolean isAddAttachement() {
        return addAttachement;
    }

    void setAddAttachement(boolean flag) {
        addAttachement = flag;
    }

    private OutboundMessageProcessor getEmailMessageProcessor() {
        return emailMessageProcessor;
    }

    private OutboundMessageProcessor getHtmlMessageProcessor() {
        return htmlMessageProcessor;
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        // XOR is its own inverse, so running the result through the same key cycle gives back the
        // input; interning returns the JVM's shared instance for equal strings.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
