/*
 * Prepares and sends outbound email notifications for a device engine, configuring a shared email
 * or HTML message processor from the engine's email settings before each use. sendNotification
 * casts the transport and settings, builds a provider-delivered response event, configures the
 * HTML processor and writes its first assembled message through the SMTP transport.
 * getSplittedMessage configures the plain email processor instead and returns every assembled
 * chunk. Both processors are instance fields that are reconfigured on every call. The attachment
 * flag is per-instance state that callers set through setAddAttachement before a send.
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
 * Helper to perform different tasks related to sending an outbound notification.
 */
public class SmtpOutboundTaskHelper extends TelviRoObject
{
	private OutboundMessageProcessor emailMessageProcessor = new OutboundEmailMessageProcessor();
	private OutboundMessageProcessor htmlMessageProcessor = new OutboundHtmlMessageProcessor();
	/**
	 * One-shot flag: read by sendNotification for a single write and then reset to false there.
	 */
	private boolean addAttachement;
	/**
	 * Static and public, so one value is shared by every instance; it is read only when the engine
	 * has no element settings.
	 */
	public static boolean useDeliveryProvider;
	/**
	 * Compared case-insensitively with the first element setting's type to decide whether messages
	 * are forced to be one-way.
	 */
	private static final String SETTING_TYPE = decode("");

	/**
	 * Will send a notification using the HTML email format.
	 */
	ProcessNotificationResponseMessage sendNotification (DeviceEngine engine,
	                                                      EngineTransport transport,
	                                                      LiveNotification notification,
	                                                      String destination)
	{
		SmtpTransport smtpTransport = (SmtpTransport)transport;
		EmailEngineSetting setting = (EmailEngineSetting)engine.getEngineSettings();
		// The response is built before the transport write, so it reports provider delivery for
		// this notification id and engine node.
		ProcessNotificationResponseMessage responseMessage = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(notification.getId(), engine.getNode());
		responseMessage.setCompanyName(notification.getCompanyName());
		smtpTransport.setEngineSettings(setting);
		smtpTransport.setMessage(notification);
		setProcessorParameters(getHtmlMessageProcessor(),setting,notification);
		
		// Only the first entry of the assembled and split list is written, using the attachment
		// flag as set for this call.
		smtpTransport.write(notification.getDevicePIN().toString(), destination, getHtmlMessageProcessor().getAssembledAndSplitMessages(notification, engine).get(0),this.isAddAttachement());
		// Cleared so a later send carries an attachment only if the caller sets the flag again.
		this.setAddAttachement(false);
		
		return responseMessage;
	}

	/**
	 * Returns all chunks from the plain email processor, unlike sendNotification, which sends one
	 * HTML chunk.
	 */
	protected List<String> getSplittedMessage (DeviceEngine engine, LiveNotification notification)
	{
		EmailEngineSetting setting = (EmailEngineSetting)engine.getEngineSettings();
		setProcessorParameters(getEmailMessageProcessor(),setting, notification);
		return getEmailMessageProcessor().getAssembledAndSplitMessages(notification, engine);
	}

	private void setProcessorParameters(OutboundMessageProcessor processor,EmailEngineSetting setting,LiveNotification notification)
	{
		processor.setCheckContext(true);
		// With no element settings the processor is forced one-way, and unless useDeliveryProvider
		// is set, only the provider is assigned before returning.
		if (setting.getElementSettings().size() <= 0){
			processor.setForceToBeOneWay(true);
			if (!useDeliveryProvider){
				processor.setProvider(notification.getDeliveryProvider());
				return;
			}
		}
		// Only the first element setting is consulted; any later elements are ignored.
		processor.setForceToBeOneWay(((EmailEngineSettingElement)setting.getElementSettings().get(0)).getType().equalsIgnoreCase(SETTING_TYPE));
		processor.setChoiceMessage(setting.getElementSettings().get(0).getChoiceMessage());
		processor.setNotificationMessage(setting.getElementSettings().get(0).getNotificationKey());
		processor.setResponseKey(setting.getElementSettings().get(0).getResponseKey());
		processor.setResponseMessage(setting.getElementSettings().get(0).
		                         getResponseMessage());
		processor.setProvider(notification.getDeliveryProvider());
	}

	
	private boolean isAddAttachement()
	{
		return addAttachement;
	}

	
	void setAddAttachement(boolean addAttachement)
	{
		this.addAttachement = addAttachement;
	}

	private OutboundMessageProcessor getEmailMessageProcessor()
	{
		return emailMessageProcessor;
	}

	private OutboundMessageProcessor getHtmlMessageProcessor()
	{
		return htmlMessageProcessor;
	}

	/**
	 * Restores a string that is stored masked in the class file.
	 */
	private static String decode(String masked)
	{
		// Each character is XORed with a value picked by its index modulo 5, so index 0 and index
		// 5 use the same value; the result is interned.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 55;
					break;
				case 1:
					mask = 10;
					break;
				case 2:
					mask = 77;
					break;
				case 3:
					mask = 30;
					break;
				default:
					mask = 104;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
