/*
 * Sends outbound notifications to a serial port through a TapTransport. createEngineTransport
 * builds the transport with a new SerialPortDriver and the PhoneClassHandler stored on the task's
 * resource. sendNotification writes one block to the device PIN and returns a provider-delivered
 * event, while getSplittedMessage cuts the body into pieces with a pager message processor. stop
 * closes the port if a transport is held. An IOException during writing comes back as a
 * TransportRecoverableException.
 */
package com.mitebex.apex.component.device.engine.tap;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.LogProxy;

import java.io.IOException;
import java.util.List;

/**
 * Represents the task which send outbound notification to Serial Port.
 *
 */
final class TapOutboundTask extends AbstractBunchOutboundEngineTask {
	/*
	 *
	 *
	 * Fields:
	 *
	 */

    private OutboundMessageProcessor messageProcessor = new OutboundPagerMessageProcessor();

    /**
     * Computed once when the class loads by passing a literal through mask and then decode;
     * getPhoneClass looks up the resource setting under this key.
     */
    private static final String SETTING_KEY = decode(mask(""));

    /*
	 *
	 *
	 * Public Interfaces:
	 *
	 */

	/**
	 *
	 * @see com.mitebex.apex.component.device.engine.AbstractTask#createEngineTransport()
	 */
	@Override
	public EngineTransport createEngineTransport() {
		// Each call builds a fresh transport and driver; nothing is reused from an earlier
		// transport.
		final TapTransport tapTransport = new TapTransport();
		final SerialPortDriver portDriver = new SerialPortDriver();
		// The driver's log is tagged with this task's class.
		portDriver.setLog(new LogProxy(this.getClass()));
		tapTransport.setPortDriver(portDriver);
		// The handler is read from the resource at creation time, so the transport keeps the
		// handler present at that moment.
		tapTransport.setPhoneClass(getPhoneClass());
		return tapTransport;
	}

	/**
	 *
	 * @see com.mitebex.apex.component.device.engine.AbstractOutboundEngineTask#sendNotification(com.mitebex.apex.model.notifications.live.LiveNotification, java.lang.String)
	 */
	@Override
	public ProcessNotificationResponseMessage sendNotification(final LiveNotification notification, final String data) {
		/* Check function parameters. */
		ensureValidParameter(notification);

		/* Send data through Engine Transport. */
		final TapTransport tapTransport = (TapTransport) this.getEngineTransport();

		try {
			// The device PIN is passed as its string form together with the data to write.
			tapTransport.writeOneBlock(notification.getDevicePIN().toString(), data);
		} catch (IOException e) {
			// IOException is checked and this method declares none, so it is rethrown wrapped in
			// TransportRecoverableException.
			throw new TransportRecoverableException(e);
		}
		/* Notify APEX that OutboundJob is handled. */
		final ProcessNotificationResponseMessage responseMessage = NotificationStatusEventFactory.getInstance()
				.createProviderDeliveredEvent(notification.getId(), this.getDeviceEngine().getNode());
		// The factory call does not receive the company name, so it is copied from the
		// notification onto the event here.
		responseMessage.setCompanyName(notification.getCompanyName());
		return responseMessage;
	}

	/**
	 *
	 * @see com.mitebex.apex.component.AbstractComponent#stop()
	 */
	@Override
	protected void stop() {
		final TapTransport tapTransport = (TapTransport) this.getEngineTransport();
		// The null check keeps stop from failing when the task holds no transport.
		if (tapTransport != null) {
			tapTransport.closePort();
		}
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.component.device.engine.AbstractOutboundEngineTask#getSplittedMessage(com.mitebex.apex.model.notifications.live.LiveNotification)
	 */
	@Override
	protected List<String> getSplittedMessage(final LiveNotification notification) {
		// One processor instance serves every call on this task, so the provider and check flag
		// are set right before each split to apply this notification's values.
		this.getMessageProcessor().setProvider(notification.getDeliveryProvider());
		this.getMessageProcessor().setCheckContext(true);
		return this.getMessageProcessor().splitMessage(notification.getNotificationCommodity().getBody(), this.getDeviceEngine());
	}

	/*
	 *
	 *
	 * Protected/Private methods and fields
 *
 */

	private PhoneClassHandler getPhoneClass() {
		// The cast expects a PhoneClassHandler under this key; any other stored type throws
		// ClassCastException.
		return (PhoneClassHandler) this.getResource().getSetting(SETTING_KEY);
	}

	/**
	 * @return the messageProcessor
	 */
	private OutboundMessageProcessor getMessageProcessor() {
		return this.messageProcessor;
	}

	/* First step of the string decoding: a single-character string has its char masked. */
	private static char[] mask(final String text) {
		final char[] chars = text.toCharArray();
		// Only a one-character input is changed, e.g. 'A' (0x41) XOR 0x51 gives 0x10; empty or
		// longer text is returned unchanged.
		if (chars.length == 1) {
			chars[0] ^= 0x51;
		}
		return chars;
	}

	/* Second step of the string decoding: each char is XORed with a rotating value. */
	private static String decode(final char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			final int value;
			// The value cycles with position i % 5 through 27, 16, 58, 10, 81; e.g. index 7 gives
			// 7 % 5 = 2 and uses 58, and index 5 starts the cycle again with 27.
			switch (i % 5) {
				case 0:
					value = 27;
					break;
				case 1:
					value = 16;
					break;
				case 2:
					value = 58;
					break;
				case 3:
					value = 10;
					break;
				default:
					value = 81;
					break;
			}
			chars[i] = (char) (chars[i] ^ value);
		}
		// intern returns the canonical instance, so equal results share one String object.
		return new String(chars).intern();
	}
}
