/*
 * Sends outbound SMS messages through a GSM modem in text mode. sendMessage first sends three
 * setup commands, each followed by a one-line wait for strings[1] or strings[0] bounded by
 * timeout. For each message it then sends the recipient command and waits up to timeout2 for the
 * modem to accept it, and sendHexMessage writes the hex body, ends it with Ctrl-Z and waits for
 * the final reply. Any failed step throws TransportRecoverableException, which stops the rest of
 * the list. Commands come from the static string table built in the static initializer.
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
	private static GsmATAsciiWritter instance = null;

	/**
	 * Lazily creates the single shared instance; synchronized so concurrent first calls get the
	 * same object.
	 */
	public static synchronized GsmATAsciiWritter getInstance() {
		if (instance == null) {
			instance = new GsmATAsciiWritter();
		}
		return instance;
	}

	/**
	 * timeout covers only the setup replies, while timeout2 covers both waits made for each
	 * message.
	 */
	public void sendMessage(GsmSerialPortDriver driver, List<GsmOutboundMessage> msgList, int timeout, int timeout2)
		throws IOException, UnsupportedCommOperationException {

		driver.send(strings[4]);
		driver.getOneLineResponse(strings[1], strings[0], timeout);
		driver.send(strings[5]);
		driver.getOneLineResponse(strings[1], strings[0], timeout);
		driver.send(strings[2]);
		driver.getOneLineResponse(strings[1], strings[0], timeout);

		// Messages go out in list order; an exception leaves earlier messages with the dispatch
		// date set on success and never touches later ones.
		Iterator it = msgList.iterator();
		while (it.hasNext()) {
			GsmOutboundMessage msg = (GsmOutboundMessage) it.next();

			// The recipient is substituted for the strings[6] placeholder inside the strings[3]
			// command.
			String command = strings[3].replace(strings[6], msg.getRecipient());
			driver.send(command);
			MessageStatus ms = driver.getResponse("", strings[0], timeout2);
			if (ms != MessageStatus.SUCCESS) {
				// A timeout throws without changing the dispatch date; any other non-success
				// status clears the date first.
				if (ms == MessageStatus.TIMEOUT) {
					logError(LogMessages.GSM_SEND_MESSAGE_TIMEOUT, new Object[0]);
					throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_TIMEOUT,
																	  new Object[0]));
				}
				else {
					msg.setDispatchDate(null);
					logError(LogMessages.GSM_SEND_MESSAGE_ERROR, new Object[0]);
					throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_ERROR,
																	  new Object[0]));
				}
			}
			else {
				sendHexMessage(driver, msg, timeout2);
			}
		}
	}

	/**
	 * Must follow a successful recipient command, because the body is written without waiting for
	 * any further prompt.
	 */
	private void sendHexMessage(GsmSerialPortDriver driver, GsmOutboundMessage msg, int timeout)
		throws IOException, UnsupportedCommOperationException {
		String hexText = msg.getHexText();

		driver.send(hexText);
		// Ctrl-Z ends the message text
		driver.send((char) 0x1A);

		MessageStatus ms = driver.getOneLineResponse(strings[1], strings[0], timeout);

		if (ms != MessageStatus.SUCCESS) {
			if (ms == MessageStatus.TIMEOUT) {
				logError(LogMessages.GSM_SEND_MESSAGE_TIMEOUT, new Object[0]);
				throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_TIMEOUT,
																  new Object[0]));
			}
			else {
				msg.setDispatchDate(null);
				logError(LogMessages.GSM_SEND_MESSAGE_ERROR, new Object[0]);
				throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_ERROR,
																  new Object[0]));
			}
		}

		// Reached only when the final reply was SUCCESS, so a set dispatch date marks a message
		// the modem accepted.
		msg.setDispatchDate(new Date());
	}

	private static final String[] strings = new String[7];
	// decodes the string table with a five-byte XOR key
	static {
		String str = "";
		// Starting at -1 sends the first pass to the default branch, which fills slot 0; each case
		// stores the next slot and the last one breaks out of the loop.
		int number = -1;
		decode: for (;;) {
			char[] charArray = str.toCharArray();
			for (int i = 0; i < charArray.length; ++i) {
				charArray[i] ^= (i % 5 == 0 ? 0x73 : i % 5 == 1 ? 0x55 : i % 5 == 2 ? 0x33 : i % 5 == 3 ? 0x6C : 0x78);
			}
			str = new String(charArray);
			str = str.intern();

			switch (number) {
				case 0:
					strings[1] = str;
					str = "";
					number = 1;
					break;
				case 1:
					strings[2] = str;
					str = "";
					number = 2;
					break;
				case 2:
					strings[3] = str;
					str = "";
					number = 3;
					break;
				case 3:
					strings[4] = str;
					str = "";
					number = 4;
					break;
				case 4:
					strings[5] = str;
					str = "";
					number = 5;
					break;
				case 5:
					strings[6] = str;
					break decode;
				default:
					strings[0] = str;
					str = "";
					number = 0;
					break;
			}
		}
	}
}
