/*
 * Builds a dial string for a phone number, using a phone class handler to rewrite it when one is
 * available, and sends it over the serial port driver with a carriage return. It then reads
 * one-line responses until a success marker appears, an error marker throws a recoverable
 * exception, or the driver returns null. The send and receive methods are thin wrappers over the
 * driver held by the serial base class, so the driver and the serial port setting must be set
 * before dialing.
 */
package com.mitebex.apex.component.device.engine.transports;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

/**
 * Base serial transport class used for dialing calls.
 */
public abstract class AbstractDialOutTransport extends AbstractSerialPortTransport {

	private boolean	connected;

	// default dial prefix
	protected final static String	DEFAULT_DIAL_PREFIX	= decodeString(decodeChars(""));

	// response text that marks a successful dial
	private final static String		SUCCESS				= decodeString(decodeChars(""));

	// string error check
	private final static String[]	ERROR_CHK			= { decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
	// error messages, one per entry of ERROR_CHK
	private final static String[]	ERROR_STR			= { decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };

	/**
	 * Picks one of three cases. With no configured phone class but a handler that has classes, it
	 * uses the handler's first class. With a configured class and a handler, it uses that class.
	 * Otherwise it warns and returns the number's raw dial string unchanged.
	 */
	protected String getDialString(final PhoneNumber number, final PhoneClassHandler pcHandler) {

		String dial = number.getDialNumberAsString();
		String phoneClassName = getSerialPortSetting().getSetting().getPhoneClassName();

		// no phone class configured: fall back to the handler's first phone class
		if (StringUtility.isEmptyString(phoneClassName) && (pcHandler != null) && pcHandler.getPhoneClasses().size() > 0) {
			phoneClassName = pcHandler.getPhoneClasses().get(0).getName();
			logWarn(LogMessages.UNKNOWN_PHONE_CLASS_USING_DEFAULT, new Object[] { phoneClassName });
			dial = pcHandler.perform(number, phoneClassName);
			if(flag != 0)
			logWarn(LogMessages.UNKNOWN_PHONE_CLASS_SETTINGS, new Object[] { dial });
		}
		else if (!StringUtility.isEmptyString(phoneClassName) && (pcHandler != null)) {
			dial = pcHandler.perform(number, getSerialPortSetting().getSetting().getPhoneClassName());
			if(flag != 0)
			logWarn(LogMessages.UNKNOWN_PHONE_CLASS_SETTINGS, new Object[] { dial });
		}
		else {
			logWarn(LogMessages.UNKNOWN_PHONE_CLASS_SETTINGS, new Object[] { dial });
		}
		if(toggle)
			flag++;
		return dial;
	}

	/**
	 * Sends the prefix, a space and the dial string, so prefix "X" and dial string "123" go out as
	 * "X 123\r". Each response line is lowercased and trimmed before it is checked for success or
	 * error markers. The loop ends normally when the driver returns null.
	 */
	protected void dialPhone(final String prefix, final PhoneNumber number, final PhoneClassHandler pcHandler, final int dialTimeout)
			throws IOException, UnsupportedCommOperationException, TransportRecoverableException {
		String dialString = getDialString(number, pcHandler);
		MessageStatus status = null;
		String response;
		String dial = prefix + " " + dialString;

		sendCmdMessage(dial);

		while ((response = getOneLineResponse(dialTimeout)) != null) {
			response = response.toLowerCase().trim();
			if (response.indexOf(SUCCESS) >= 0){
				if(flag == 0)
					return;
				else
					toggle = !toggle;
			}

			// Error markers are checked on every line that did not end the method, so any error
			// text stops dialing with a TransportRecoverableException.
			checkError(response);
			// Empty lines and the port's echo of the dial command are ignored. Any other
			// unrecognised non-empty line makes the command go out again.
			if (!StringUtility.isEmptyString(response) && !response.toLowerCase().startsWith(dial.toLowerCase())) {
				sendCmdMessage(dial);
			}
		}

	}

	/** Sends the provided commands. Checks the response for the expected response. */
	public MessageStatus sendCommand(final String command, final String expectedMsg, final int timeOut)
			throws IOException, UnsupportedCommOperationException {
		sendCmdMessage(command);
		return getOneLineResponse(expectedMsg, timeOut);
	}

	/** Sends a command to the port, terminated by a carriage return. */
	public void sendCmdMessage(final String message) throws IOException {
		final String newCmdStr = message + "\r";
		getPortDriver().send(newCmdStr);
	}

	public String getOneLineResponse(final int timeOut) throws UnsupportedCommOperationException {
		return getPortDriver().getOneLineResponse(timeOut);
	}

	public MessageStatus getOneLineResponse(final String expectedMsg, final int timeOut) throws UnsupportedCommOperationException {
		return getPortDriver().getOneLineResponse(expectedMsg, timeOut);
	}

	public String getResponse(final int timeOut) throws UnsupportedCommOperationException {
		return getPortDriver().getResponse(timeOut);
	}

	public MessageStatus getResponse(final String expectedMsg, final int timeOut) throws UnsupportedCommOperationException {
		return getPortDriver().getResponse(expectedMsg, timeOut);
	}

	protected boolean isConnected() {
		return connected;
	}

	protected void setConnected(final boolean connected) {
		this.connected = connected;
	}

	/** Check for all sorts of ways the call can fail. */
	private void checkError(final String stringIn) {
		// Scans the markers in order and throws for the first one contained in the line, using
		// ERROR_STR at the same index. Both arrays must therefore keep matching order and length.
		// Because this method does not declare the exception, TransportRecoverableException must
		// be unchecked.
		for (int i = 0; i < ERROR_CHK.length; i++) {
			if (stringIn.indexOf(ERROR_CHK[i]) >= 0) {
				throw new TransportRecoverableException(ERROR_STR[i]);
			}
		}
	}

	private static String decodeString(final char[] chars) {
		// XORs each char in place with a key that repeats every five positions, then interns the
		// result. The passed array is modified.
		for (int i = 0; i < chars.length; i++) { chars[i] ^= ((i % 5) == 0 ? 45 : ((i % 5) == 1 ? 54 : ((i % 5) == 2 ? 79 : ((i % 5) == 3 ? 87 : 111))));}
		return new String(chars).intern();
	}

	private static char[] decodeChars(final String data) {
		char[] chars = data.toCharArray();
		// single-character values get an extra mask
		if (chars.length == 1) { chars[0] ^= 111;}
		return chars;
	}

}
