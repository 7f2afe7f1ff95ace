/*
 * Sends virtual-device notifications by filling in the hooks of the bunch outbound task. The task
 * creates a VDeviceOutboundTransport, splits each live notification into message parts according
 * to device type, and sends each part through that transport, reporting it as delivered by the
 * provider. After a job it calls sendEnd. The two message processors are fields that every call
 * shares and reconfigures, so settings from an earlier notification stay on a processor unless a
 * later branch sets them again.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.OutboundEmailMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.settings.VDeviceEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

public class VDeviceOutboundTask extends AbstractBunchOutboundEngineTask {

	/**
	 * A TEXT_PHONE call sets choice and response settings on this processor. The null and fallback
	 * branches change only the provider and checkContext, so those settings are left over from the
	 * last TEXT_PHONE call.
	 */
	private OutboundMessageProcessor pagerMessageProcessor = new OutboundPagerMessageProcessor();
	private OutboundMessageProcessor emailMessageProcessor = new OutboundEmailMessageProcessor();
	
	@Override
	public EngineTransport createEngineTransport() {
		return new VDeviceOutboundTransport();
	}

	@Override
	public ProcessNotificationResponseMessage sendNotification(LiveNotification liveNotification, String fullMessage) {
		VDeviceOutboundTransport transport = (VDeviceOutboundTransport) getEngineTransport();
		ProcessNotificationResponseMessage nresp;
		try {
		    transport.setNotification(liveNotification);
			transport.sendMessage(fullMessage);
			nresp = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(liveNotification.getId(), getDeviceEngine().getNode());			
		} catch (Exception ex) {
			throw new TransportRecoverableException(ex);
		}
		nresp.setCompanyName(liveNotification.getEvent().getDomain().getName());
		return nresp;
	}

	@Override
	protected void stop() {
		EngineTransport transport = getEngineTransport();
		if (transport != null) {
			transport.disconnect();
		}
	}

    @Override
    protected List<String> getSplittedMessage(LiveNotification liveNotification) {
        List<String> sms = null;
		// This cast runs before the device-type test, so it needs VDeviceEngineSetting even for
		// branches that never read it.
		VDeviceEngineSetting settings = (VDeviceEngineSetting) getDeviceEngine().getEngineSettings();
		DeviceType deviceType = liveNotification.getDeviceType();
		if (deviceType == null) {
			getPagerMessageProcessor().setProvider(liveNotification.getDeliveryProvider());
			getPagerMessageProcessor().setCheckContext(true);
            sms = getPagerMessageProcessor().splitMessage(liveNotification.getContentBody(), getDeviceEngine());
        } else if (deviceType == DeviceType.TEXT_PHONE) {
			getPagerMessageProcessor().setProvider(liveNotification.getDeliveryProvider());
			getPagerMessageProcessor().setCheckContext(true);
			getPagerMessageProcessor().setChoiceMessage(settings.getChoiceMessage(3));
			getPagerMessageProcessor().setDefaultMessage(settings.getDefaultMessage(3));
			getPagerMessageProcessor().setForceToBeOneWay(false);
			getPagerMessageProcessor().setNotificationMessage(settings.getNotificationKey(3));
			getPagerMessageProcessor().setResponseKey(settings.getResponseKey(3));
			getPagerMessageProcessor().setResponseMessage(settings.getResponseMessage(3));
            sms = getPagerMessageProcessor().getAssembledAndSplitMessages(liveNotification, getDeviceEngine());
        } else if (deviceType == DeviceType.EMAIL) {
        	getEmailMessageProcessor().setProvider(liveNotification.getDeliveryProvider());
        	getEmailMessageProcessor().setCheckContext(true);
        	getEmailMessageProcessor().setChoiceMessage(settings.getChoiceMessage(1));
        	getEmailMessageProcessor().setDefaultMessage(settings.getDefaultMessage(1));
        	getEmailMessageProcessor().setForceToBeOneWay(false);
        	getEmailMessageProcessor().setNotificationMessage(settings.getNotificationKey(1));
        	getEmailMessageProcessor().setResponseKey(settings.getResponseKey(1));
        	getEmailMessageProcessor().setResponseMessage(settings.getResponseMessage(1));
        	sms = getEmailMessageProcessor().getAssembledAndSplitMessages(liveNotification, getDeviceEngine());
        } else {
            getPagerMessageProcessor().setProvider(liveNotification.getDeliveryProvider());
            getPagerMessageProcessor().setCheckContext(true);
            sms = getPagerMessageProcessor().splitMessage(liveNotification.getContentBody(), getDeviceEngine());
           }
		return sms;
    }
    
    @Override
    protected void onBeginProcessJob(List<LiveNotification> liveNotifications) {
    	// Do Nothing
    }
    
    @Override
    protected void onEndProcessJob(List<LiveNotification> liveNotifications) {
       VDeviceOutboundTransport transport = (VDeviceOutboundTransport) getEngineTransport();
       transport.sendEnd();
    }
    
    private OutboundMessageProcessor getPagerMessageProcessor() {
        return pagerMessageProcessor;
    }
    
    private OutboundMessageProcessor getEmailMessageProcessor() {
    	return emailMessageProcessor;
    }
}
