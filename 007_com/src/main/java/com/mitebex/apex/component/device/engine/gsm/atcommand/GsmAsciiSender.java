/*
 * Sends a queue of outbound messages over a serial port using text commands. Three setup commands
 * go first, each followed by a wait for a one-line reply. Then, for each message, a command is
 * built by substituting the recipient into a template, and a prompt reply is awaited. The
 * message's hex text and a Ctrl-Z terminator are then sent, and a final reply is awaited. A
 * timeout or other failure at either wait throws TransportRecoverableException, which ends the
 * whole batch.
 */
package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.gsm.GsmOutboundMessage;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

/**
 * GSM Ascii Sender implementation where ASCII commands are used to control the
 * device.
 */
public class GsmAsciiSender extends TelviRoObject implements GsmSender {

	// transcoded strings for this class
	private static final String[] STRINGS;

	static {
		// The table is decoded once at class load, so every later lookup by index reads decoded
		// text.
		String[] encoded = { "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			STRINGS[index] = decode(encoded[index]);
		}
	}

	// XOR decoding of the transcoded strings with a five character key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// Each character is XORed with one of five keys picked by its position modulo five, so
		// index 5 reuses the key of index 0.
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 95;
				break;
			case 1:
				key = 76;
				break;
			case 2:
				key = 67;
				break;
			case 3:
				key = 66;
				break;
			default:
				key = 86;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning returns the pooled canonical instance of the decoded text.
		return new String(chars).intern();
	}

	@Override
	public void sendMessage(SerialPortDriver serialPort,
			List<GsmOutboundMessage> messageQueue, int replyTimeout,
			int messageInterval) 
			throws IOException, UnsupportedCommOperationException {

		// The setup statuses are not checked, so a failed setup step does not stop sending.
		serialPort.send(STRINGS[1]); 
		serialPort.getOneLineResponse(STRINGS[4], STRINGS[2], replyTimeout);
		serialPort.send(STRINGS[0]); 
		serialPort.getOneLineResponse(STRINGS[4], STRINGS[2], replyTimeout);
		serialPort.send(STRINGS[5]); 
		serialPort.getOneLineResponse(STRINGS[4], STRINGS[2], replyTimeout);

		// Messages go out in list order, and a thrown exception skips every later message.
		for (GsmOutboundMessage message : messageQueue) {
			// Setup to send a message
			String sendMessageCmd = STRINGS[6].replace(STRINGS[3],
					message.getRecipient());
			serialPort.send(sendMessageCmd);
			// This wait uses messageInterval as its limit rather than replyTimeout.
			MessageStatus status = serialPort.getResponse("", STRINGS[2],
					messageInterval);
			if (status == MessageStatus.SUCCESS) {				
				sendHexMessage(serialPort, message, messageInterval);
			} else if (status == MessageStatus.TIMEOUT) {
				logError(LogMessages.GSM_SEND_MESSAGE_TIMEOUT);
				throw new TransportRecoverableException(
						logString(LogMessages.GSM_SEND_MESSAGE_TIMEOUT));
			} else {
				message.setDispatchDate(null);
				logError(LogMessages.GSM_SEND_MESSAGE_ERROR);
				throw new TransportRecoverableException(
						logString(LogMessages.GSM_SEND_MESSAGE_ERROR));
			}
		}
	}
	
	private void sendHexMessage(SerialPortDriver serialPort, GsmOutboundMessage message, 
			int replyTimeout) 
			throws IOException, UnsupportedCommOperationException {
		 
		// The caller passes messageInterval in as replyTimeout.
		serialPort.send(message.getHexText());
		// Ctrl-Z ends the message text
		serialPort.send('\u001a');
		MessageStatus status = serialPort.getOneLineResponse(STRINGS[4], STRINGS[2], replyTimeout);
		// Only a SUCCESS reply stamps the current time as the dispatch date.
		if (status == MessageStatus.SUCCESS) {
			// flag the message as sent
			message.setDispatchDate(new Date());
		} else if (status == MessageStatus.TIMEOUT) {
			logError(LogMessages.GSM_SEND_MESSAGE_TIMEOUT);
			throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_TIMEOUT));
		} else {
			message.setDispatchDate(null);
			logError(LogMessages.GSM_SEND_MESSAGE_ERROR);
			throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_ERROR));
		}
	}
}
