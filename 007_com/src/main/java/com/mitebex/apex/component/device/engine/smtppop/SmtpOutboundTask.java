/*
 * Sends one notification over SMTP. sendNotification gives the engine's email settings and the
 * notification to an SmtpTransport, assembles the text with the HTML processor and writes the
 * first assembled piece to the device PIN on the given port. getSplittedMessage runs the same
 * assembly through a separate plain email processor. setProcessorParameters configures both
 * processors from the first element setting. The addAttachement flag links two calls:
 * onBeginProcessNotification raises it, and the next sendNotification passes it to the transport
 * and then clears it.
 */
package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.misc.OutboundEmailMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundHtmlMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.model.engines.settings.EmailEngineSetting;
import com.mitebex.apex.model.engines.settings.EmailEngineSettingElement;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

final class SmtpOutboundTask extends AbstractSingleOutboundEngineTask {
	private OutboundMessageProcessor emailMessageProcessor = new OutboundEmailMessageProcessor();
	private OutboundMessageProcessor htmlMessageProcessor = new OutboundHtmlMessageProcessor();
	/**
	 * Set by onBeginProcessNotification and cleared after each write, so only the first write
	 * after that call carries the attachment.
	 */
	private boolean addAttachement;
	
	public EngineTransport createEngineTransport() {
		return new SmtpTransport();
	}

	public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String portName) {
		ProcessNotificationResponseMessage result = null;
		SmtpTransport transport = (SmtpTransport) getEngineTransport();
		EmailEngineSetting engineSettings = (EmailEngineSetting) getDeviceEngine().getEngineSettings();
			
		// The delivered status event is built before anything is written, so the returned result
		// already reports provider delivery; an exception from write propagates instead of
		// returning it.
		result = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(
						notification.getId(), getDeviceEngine().getNode());
		result.setCompanyName(notification.getCompanyName());
			
		transport.setEngineSettings(engineSettings);
		transport.setMessage(notification);

		setProcessorParameters(getHtmlMessageProcessor(), engineSettings, notification);
		List message = getHtmlMessageProcessor().getAssembledAndSplitMessages(notification, 
					getDeviceEngine());
		// Only element 0 of the assembled list is written; this call does not send any further
		// pieces.
		transport.write(notification.getDevicePIN().toString(), portName, (String) message.get(0), isAddAttachement());
		// Because the flag is cleared after the write, a second sendNotification sends no
		// attachment unless onBeginProcessNotification runs again.
		setAddAttachement(false);
		return result;
	}

	protected void stop() {
		EngineTransport engineTransport = getEngineTransport();
		if (engineTransport != null) {
			engineTransport.disconnect();
		}
	}

	/**
	 * Configures the plain email processor, not the HTML one used by sendNotification, and returns
	 * every assembled piece.
	 */
	protected List<String> getSplittedMessage(LiveNotification aNotification) {
		EmailEngineSetting engineSettings = (EmailEngineSetting) getDeviceEngine().getEngineSettings();
		setProcessorParameters(getEmailMessageProcessor(), engineSettings, aNotification);
		return getEmailMessageProcessor().getAssembledAndSplitMessages(aNotification, getDeviceEngine());
	}

	protected void onBeginProcessNotification(LiveNotification notification) {
		//Add attachment where ever necessary, in the first message
		setAddAttachement(true);		
	}

	private static final String ATTACHMENT_TYPE = "";
	private void setProcessorParameters(OutboundMessageProcessor messageProcessor, EmailEngineSetting engineSettings, LiveNotification notification) {
		messageProcessor.setCheckContext(true);
		EmailEngineSettingElement setting = null;
		// With no element settings the message is forced one-way. The provider is then set and the
		// method returns, unless EmailLogOutputStream.z is set, in which case it goes on to read
		// element 0.
		if (engineSettings.getElementSettings().size() <= 0) {
			messageProcessor.setForceToBeOneWay(true);
			if (!EmailLogOutputStream.z) {
				messageProcessor.setProvider(notification.getDeliveryProvider());
				return;
			}
		}

		setting = engineSettings.getElementSettings().get(0);
		// Only the first element setting is used; the message is one-way when its type matches
		// ATTACHMENT_TYPE, ignoring case.
		messageProcessor.setForceToBeOneWay(setting.getType().equalsIgnoreCase(ATTACHMENT_TYPE)); 
		messageProcessor.setChoiceMessage(setting.getChoiceMessage());
		messageProcessor.setNotificationMessage(setting.getNotificationKey());
		messageProcessor.setResponseKey(setting.getResponseKey());
		messageProcessor.setResponseMessage(setting.getResponseMessage());
		messageProcessor.setProvider(notification.getDeliveryProvider());
	}

	private boolean isAddAttachement() {
		return addAttachement;
	}

	private void setAddAttachement(boolean addAttachement) {
		this.addAttachement = addAttachement;
	}

	private OutboundMessageProcessor getEmailMessageProcessor() {
		return emailMessageProcessor;
	}

	private OutboundMessageProcessor getHtmlMessageProcessor() {
		return htmlMessageProcessor;
	}
}
