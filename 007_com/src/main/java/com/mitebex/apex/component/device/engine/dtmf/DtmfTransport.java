package com.mitebex.apex.component.device.engine.dtmf;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EngineSerialPortSetting;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.component.device.engine.transports.AbstractDialOutTransport;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.engines.providers.DtmfServiceProvider;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

public final class DtmfTransport extends
		AbstractDialOutTransport {
	private static final String PROTOCOL_STRING = "".intern();
	// identifies string for simple status message
	public static final String OK_STR = ""; 
	private static final String PORT_OWNER_NAME = "".intern();
	public static final int COMMA_FACTOR = 2;
	private PhoneClassHandler phoneClass;
	
	public void connect() throws IOException {
		int sequence = sequenceCount;
		if(isConnected() ) {
			throw new TelviRoInvalidStateException(
				logString(LogMessages.SERIAL_PORT_REOPEN_ERROR, new Object[] { PROTOCOL_STRING }));
		}
		
		setSerialPortSetting((EngineSerialPortSetting)getResource().getSetting(strings[0]));

		DtmfServiceProvider provider = (DtmfServiceProvider)getServiceProvider();
		// copy the settings
		getPortDriver().setFlowControl(provider.getFlowControl());
		getPortDriver().setBaudrate(provider.getBaudrate() );
		getPortDriver().setDatabits(provider.getDatabits() );
		getPortDriver().setStopbits(provider.getStopbits() );
		getPortDriver().setParity(provider.getParity() );
		getPortDriver().setCommID(getCommID() );
		getPortDriver().setPortOwnerName(PORT_OWNER_NAME );
		
		try {
			getPortDriver().initPort();
			// Now copy the initial string for Dtmf
			String[] initialStringArr = getInitialStringsFromString(provider.getInitialString());
			if (initialStringArr == null) {
				initialStringArr = getInitialStrings();
			}
			if (sequence != 0) {
				AbstractEngineTransport.z = !AbstractEngineTransport.z;
			}
			for (int i = 0; i < initialStringArr.length; i++) {
				// send out each initial string, skipping null entries
				if(initialStringArr[i]==null) {
					continue;
				}
				MessageStatus simpleResponse = sendCommand(initialStringArr[i], OK_STR, 10000);
				if (MessageStatus.SUCCESS != simpleResponse) {
					throw new TransportRecoverableException(
						logString(LogMessages.SERIAL_PORT_INI_FAILED,
						new Object[] { PROTOCOL_STRING, initialStringArr[i]}));
				}
			}
		}
		// exceptions are logged by the ExceptionLogging aspect
		catch(PortInUseException peiuex) {
			throw new TransportRecoverableException(peiuex);
		}
		catch(UnsupportedCommOperationException ucfe) {
			throw new TransportUnrecoverableException(ucfe);
		}
		logDebug(LogMessages.CONNECTION_OPENED, new Object[] { PROTOCOL_STRING });
		setConnected(true);
	}
		
	/** Send DTMF message: dial the provider or the PIN's number, then the digits of the body
	 * @param pin the receiving PIN
	 * @param body the message whose digits are dialed
	 * @throws IOException
	 */
	public void sendDTMFMessage(GlobalPIN pin, String body) throws IOException {
		int sequence = sequenceCount;
		// the body must be definitely set before sending message
		assert !StringUtility.isEmptyString(body);
		ensureValidParameter(pin);

		DtmfServiceProvider provider = (DtmfServiceProvider)getServiceProvider();
		StringBuffer message = new StringBuffer();
		message.append(strings[1]);
		int waitTimeout = provider.getWaitTimeout();
		int waitNextTimeout = provider.getWaitNextTimeout();	
		long delayTime = 0;
		int numOfComma = (waitNextTimeout - (waitNextTimeout % COMMA_FACTOR)) / COMMA_FACTOR;
		PhoneNumber phoneNumber = provider.getPhoneNumber();
		if (phoneNumber != null 
				&& !StringUtility.isEmptyString(phoneNumber.getNumber())
				&& !StringUtility.isEmptyString(phoneNumber.getAreaCode())
				&& !StringUtility.isEmptyString(phoneNumber.getCountryCode())) {
			// dial the provider, then send the PIN
			message.append(getDialString(provider.getPhoneNumber(), getPhoneClass()));
			for (int i = 0; i < numOfComma; i++) {
				message.append("");
			}
			
			message.append(pin.getPin());
		
			delayTime += waitNextTimeout * 1000;
			if (sequence != 0) {
				message.append(getDialString(pin.getPhoneNumber(), getPhoneClass()));
			}
		}
		else {
			// otherwise dial just the number
			message.append(getDialString(pin.getPhoneNumber(), getPhoneClass()));
		}
		
		// separators before the body
		for (int i = 0; i < numOfComma; i++) {
			message.append("");
		}

		// now dial up the body
		delayTime += waitNextTimeout * 1000;
		for (int i = 0; i < body.length(); i++) {
			if (body.charAt(i) >= '0' && body.charAt(i) <= '9') {
				message.append(body.charAt(i));
			}
		}
		
		// send the dial command
		sendCmdMessage(message.toString());
		// wait for the dialing to finish
		try {
			Thread.sleep(Math.max(waitTimeout * 1000, delayTime));
		}
		catch(InterruptedException ienx) {
			// logged by the ExceptionLogging aspect
		}
	}
	
	public synchronized void disconnect() {
		logDebug(LogMessages.CONNECTION_CLOSED, new Object[] {PROTOCOL_STRING});
		setConnected(false);
		getPortDriver().close();
	}
	
	private PhoneClassHandler getPhoneClass() {
		return phoneClass;
	}
	
	/**
	 * 
    *<font color="red">
    *<b>FOR INTERNAL USE ONLY</b>
    *</font>
	 */
	void setPhoneClass(PhoneClassHandler callerPhoneClass) {
		this.phoneClass = callerPhoneClass;
	}
	public static int sequenceCount;
	// serial port setting key and dial prefix
	private static final String strings[] = { "".intern(), "".intern() };
}
