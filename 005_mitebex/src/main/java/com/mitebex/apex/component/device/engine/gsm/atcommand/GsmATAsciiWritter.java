/*
 * Sends a list of outbound SMS messages through a GSM modem in text mode. sendMessage first sends
 * three setup commands, waiting for each reply, then for each message sends the address command
 * with the recipient filled in and waits for the modem to accept it. sendHexMessage then writes
 * the message's hex text followed by Ctrl-Z and waits for the result. Success stamps the message
 * with a dispatch date; a timeout or error throws TransportRecoverableException, which ends the
 * batch and leaves later messages unsent.
 */
package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.gsm.GsmOutboundMessage;
import com.mitebex.apex.component.device.engine.gsm.GsmSerialPortDriver;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

public class GsmATAsciiWritter extends TelviRoObject {
	
	/**
	 * Written after the message text to end it.
	 */
	private static final char CTRL_Z = '\u001a';
	
	//These strings are used during a write
	private static final String[] strings;
	
	// Singleton
	
	private static GsmATAsciiWritter instance = null;
	
	public static synchronized GsmATAsciiWritter getInstance() {
		if (instance == null) {
			instance = new GsmATAsciiWritter();
		}
		return instance;
	}
	
	/**
	 * Messages are sent strictly one after another; the first failure throws and stops the loop,
	 * so earlier messages keep their dispatch dates.
	 */
	public void sendMessage(GsmSerialPortDriver port, List<GsmOutboundMessage> msgList, int commandAnswerTimeout, int messageTimeout) throws IOException, UnsupportedCommOperationException {
		port.send(strings[5]);
		port.getOneLineResponse(strings[4], strings[6], commandAnswerTimeout);
		port.send(strings[3]);
		port.getOneLineResponse(strings[4], strings[6], commandAnswerTimeout);
		port.send(strings[1]);
		port.getOneLineResponse(strings[4], strings[6], commandAnswerTimeout);
		Iterator<GsmOutboundMessage> iterator = msgList.iterator();
		GsmOutboundMessage msg;
		while (iterator.hasNext()) {
			msg = iterator.next();
			// Fills the placeholder strings[2] in the command strings[0] with the recipient
			// address.
			port.send(strings[0].replace(strings[2], msg.getRecipient()));
			MessageStatus status = port.getResponse("", strings[6], messageTimeout);
			// On SUCCESS the body is sent; TIMEOUT throws without changing the dispatch date; any
			// other status clears the dispatch date and then throws.
			if (status == MessageStatus.SUCCESS) {
				sendHexMessage(port, msg, messageTimeout);
				continue;
			}
			if (status == MessageStatus.TIMEOUT) {
				logError(LogMessages.GSM_SEND_MESSAGE_TIMEOUT, new Object[0]);
				throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_TIMEOUT, new Object[0]));
			}

			// Error sending message, so the dispatch date is cleared
			msg.setDispatchDate(null);
			logError(LogMessages.GSM_SEND_MESSAGE_ERROR, new Object[0]);
			throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_ERROR, new Object[0]));
		}
	}
	
	/**
	 * Only a SUCCESS reply sets the dispatch date; TIMEOUT throws and leaves it as it was, and any
	 * other status clears it before throwing.
	 */
	private void sendHexMessage(GsmSerialPortDriver port, GsmOutboundMessage msg, int timeout) throws IOException, UnsupportedCommOperationException {
		String hexMessage = msg.getHexText();
		port.send(hexMessage);
		port.send(CTRL_Z);
		MessageStatus status = port.getOneLineResponse(strings[4], strings[6], timeout);
		if ((status == MessageStatus.SUCCESS)) {		
			// The date records local time after the modem confirmed the send, not the moment the
			// text was written.
			msg.setDispatchDate(new Date());
			return;
		}
		if ((status == MessageStatus.TIMEOUT)) {
			logError(LogMessages.GSM_SEND_MESSAGE_TIMEOUT, new Object[0]);
			throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_TIMEOUT, new Object[0]));
		} else {
			// Error sending message, so the dispatch date is cleared
			msg.setDispatchDate(null);
			logError(LogMessages.GSM_SEND_MESSAGE_ERROR, new Object[0]);
			throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_ERROR, new Object[0]));
		}
	}
	
	// Decodes the string table used during a write
	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				// Each character is XORed with one of five key values chosen by its position
				// modulo 5; for example, position 6 uses the second value, 74.
				chars[pos] = (char) (chars[pos] ^ (pos % 5 == 0 ? 25 : pos % 5 == 1 ? 74 : pos % 5 == 2 ? 76 : pos % 5 == 3 ? 63 : 10));
			}
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}

}
