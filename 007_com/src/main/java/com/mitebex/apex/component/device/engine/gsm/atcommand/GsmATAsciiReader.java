/*
 * Reads stored SMS messages from a GSM modem in text mode and appends them as GsmInboundMessage
 * objects to a list the caller supplies. readMessage sends two setup commands, then
 * chooseMessageClass sends the listing command picked by mem, and readAndProcessAsciiLine reads
 * the first reply. If that reply is not already a listing, it repeats the first setup command and
 * the listing command before handing over. readMessageFromModem parses header lines and payload
 * text until the listing ends. All commands and reply markers come from the static string table
 * filled in the static initializer, and the singleton keeps no other state.
 */
package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.gsm.GsmInboundMessage;
import com.mitebex.apex.component.device.engine.gsm.GsmSerialPortDriver;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabets;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabetsCharSet;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

public class GsmATAsciiReader extends TelviRoObject {
	private static GsmATAsciiReader instance = null;

	/**
	 * Lazily creates the single shared instance; synchronized so that concurrent first calls
	 * cannot create two.
	 */
	public static synchronized GsmATAsciiReader getInstance() {
		if (instance == null) {
			instance = new GsmATAsciiReader();
		}
		return instance;
	}

	/**
	 * Each setup command is followed by a wait for a line matching strings[4] or strings[6], so
	 * the reply is consumed before the next command is sent; mem only matters to
	 * chooseMessageClass, and timeout bounds every single read.
	 */
	public void readMessage(GsmSerialPortDriver driver, List<GsmInboundMessage> messages, int mem, int timeout)
		throws IOException, UnsupportedCommOperationException {
		driver.send(strings[5]);
		driver.getOneLineResponse(strings[4], strings[6], timeout);
		driver.send(strings[7]);
		driver.getOneLineResponse(strings[4], strings[6], timeout);

		chooseMessageClass(driver, mem, timeout);
		readAndProcessAsciiLine(driver, messages, mem, timeout);
	}

	/**
	 * Only mem 0 and 1 send anything, using strings[1] with strings[15] replaced by strings[14] or
	 * strings[12]; 2, 3 and 4 throw TransportRecoverableException, and any other value sends
	 * nothing, so the next read gets whatever the modem emits anyway.
	 */
	private void chooseMessageClass(GsmSerialPortDriver driver, int mem, int timeout)
		throws UnsupportedCommOperationException, IOException {
		switch (mem) {
			case 3:
				throw new TransportRecoverableException(logString(LogMessages.GSM_MESSAGE_CLASS_ERROR,
																  new Object[0]));
			case 4:
				throw new TransportRecoverableException(logString(LogMessages.GSM_MESSAGE_CLASS_ERROR,
																  new Object[0]));
			case 0:
				driver.send(strings[1].replace(strings[15], strings[14]));
				break;
			case 1:
				driver.send(strings[1].replace(strings[15], strings[12]));
				break;
			case 2:
				throw new TransportRecoverableException(logString(LogMessages.GSM_MESSAGE_CLASS_ERROR,
																  new Object[0]));
			default:
				break;
		}
	}

	/**
	 * Handles a first reply line that is not yet a listing by draining it and asking once more; a
	 * line that is already a listing is parsed straight away.
	 */
	private void readAndProcessAsciiLine(GsmSerialPortDriver driver, List<GsmInboundMessage> messages, int mem, int timeout)
		throws IOException, UnsupportedCommOperationException {

		String line = driver.getOneLineResponse(timeout);

		if (isMsgListReply(line)) {
			readMessageFromModem(driver, messages, timeout, line);
			return;
		}

		// A null line skips the drain; a non-null line without strings[4] means a reply is still
		// pending, so it is read off before the commands are resent.
		if (line != null) {
			if (!line.contains(strings[4]))
				driver.getOneLineResponse(strings[4], strings[6], timeout);
		}
		driver.send(strings[5]);
		driver.getOneLineResponse(strings[4], strings[6], timeout);
		chooseMessageClass(driver, mem, timeout);
		String text = driver.getOneLineResponse(timeout);
		// skip empty lines until the listing starts or the modem stops answering
		while (StringUtility.isEmptyString(text)) {
			text = driver.getOneLineResponse(timeout);
			// A null read means no answer within timeout; readMessageFromModem then does nothing
			// because its loop needs non-null text.
			if (text == null) {
				break;
			}
		}

		readMessageFromModem(driver, messages, timeout, text);
	}

	/**
	 * Accumulates lines into message and emits one GsmInboundMessage each time the accumulated
	 * text carries a header marker; stops on null or a trimmed line equal to strings[4] ignoring
	 * case. A header whose layout does not fit the fixed offsets below throws an unchecked
	 * exception out of this method.
	 */
	private void readMessageFromModem(GsmSerialPortDriver driver, List<GsmInboundMessage> messages, int timeout, String text)
		throws IOException, UnsupportedCommOperationException {
		String phoneNumber = "";
		String message = "";
		int index = 0;
		Calendar c = Calendar.getInstance();
		StringBuffer sb = new StringBuffer();
		while (text != null) {

			if (StringUtility.isEmptyString(text)) {
				text = driver.getOneLineResponse(timeout);
				continue;
			}

			text = text.trim();

			if (text.equalsIgnoreCase(strings[4])) {
				break;
			}

			// A line starting with strings[11] begins a new entry and replaces the buffer; a line
			// without it is appended; a line holding it later than position 0 appends strings[3]
			// instead of its own text.
			if (text.indexOf(strings[11]) == 0) {
				message = text;
			}
			else if (text.indexOf(strings[11]) == -1 && text.length() > 0) {
				message += "" + text;
			}
			else {
				message += "" + strings[3];
			}

			// The check runs after every line, so parsing starts as soon as the buffer holds
			// strings[8] or strings[12].
			if (message.indexOf(strings[8]) >= 0 || message.indexOf(strings[12]) >= 0) {

				if (message.indexOf("") != -1) {
					// message index: characters from position 6 up to the first comma
					int i = 6;
					sb.setLength(0);
					while (message.charAt(i) != ',') {
						sb.append(message.charAt(i));
						++i;
					}
					index = Integer.parseInt(sb.toString().trim());

					// sender number: the text inside the second pair of quotes
					i = message.indexOf('"', message.indexOf('"', message.indexOf('"') + 1) + 1) + 1;
					sb.setLength(0);
					while (message.charAt(i) != '"') {
						sb.append(message.charAt(i));
						++i;
					}
					phoneNumber = sb.toString();
					i++;

					// timestamp fields start right after the next quote
					i = message.indexOf('"', i) + 1;
					// The two-digit year is made into a full year by prefixing strings[10].
					String year = strings[10] + message.substring(i, i + 2);
					String month = message.substring(i + 3, i + 3 + 2);
					String day = message.substring(i + 6, i + 6 + 2);
					String hour = message.substring(i + 9, i + 9 + 2);
					String minute = message.substring(i + 12, i + 12 + 2);
					String second = message.substring(i + 15, i + 15 + 2);
					// Calendar months are zero-based, so a month field of "03" is stored as 2.
					c.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer
						.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(second));
					Date date = c.getTime();

					// The body is whatever follows the first '~'; with no '~', indexOf gives -1,
					// so the whole buffer is passed. Clearing message afterwards keeps the next
					// entry from inheriting this text.
					messages.add(createInboundMessage(message.substring(message.indexOf('~') + 1), date, phoneNumber, index));
					message = "";
				}
			}
			else if (message.indexOf(strings[9]) >= 0) {
				// Only logs; message is not cleared, so later lines keep adding to the same
				// buffer.
				logInfo(LogMessages.GSM_IGNORE_SENT_MSG, new Object[0]);
			}
			else if (message.indexOf(strings[13]) >= 0) {
				logInfo(LogMessages.GSM_IGNORE_UNSENT_MSG, new Object[0]);
			}
			text = driver.getOneLineResponse(timeout);
		}
	}

	/**
	 * A body equal to strings[3] (ignoring case) gives an empty text; anything else is decoded
	 * from hex with the GSM 7-bit default alphabet.
	 */
	private GsmInboundMessage createInboundMessage(String hexText, Date date, String phoneNumber, int index) {
		GsmInboundMessage item = null;

		if (hexText.equalsIgnoreCase(strings[3])) {
			item = new GsmInboundMessage(date, phoneNumber, "", index);
		}
		else {
			item = new GsmInboundMessage(date, phoneNumber, EngineAlphabets.getInstance().hex2Text(hexText,
																								   EngineAlphabetsCharSet.GSM_7BIT_DEFAULT),
										 index);
		}

		return item;
	}

	/**
	 * The listing prefix is strings[1] with strings[2] and strings[0] removed; null or empty input
	 * returns false without building it.
	 */
	private boolean isMsgListReply(String text) {
		boolean b = false;

		if (!StringUtility.isEmptyString(text)) {
			String msgListReply = strings[1].replace(strings[2], "").replace(strings[0], "");
			b = text.startsWith(msgListReply);
		}

		return b;
	}

	/**
	 * Filled once by the static initializer below, index by index, before any instance can use it.
	 */
	private static final String[] strings = new String[16];
	// decodes the string table with a five-byte XOR key
	static {
		String str = "";
		// Starting at -1 sends the first pass to the default branch, which fills slot 0; each
		// later case stores the next slot and advances number.
		int number = -1;
		decode: for (;;) {
			char[] charArray = str.toCharArray();
			for (int i = 0; i < charArray.length; ++i) {
				charArray[i] ^= (i % 5 == 0 ? 0x2F : i % 5 == 1 ? 0x13 : i % 5 == 2 ? 0x5C : i % 5 == 3 ? 0x47 : 0x12);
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
					str = "";
					number = 6;
					break;
				case 6:
					strings[7] = str;
					str = "";
					number = 7;
					break;
				case 7:
					strings[8] = str;
					str = "";
					number = 8;
					break;
				case 8:
					strings[9] = str;
					str = "";
					number = 9;
					break;
				case 9:
					strings[10] = str;
					str = "";
					number = 10;
					break;
				case 10:
					strings[11] = str;
					str = "";
					number = 11;
					break;
				case 11:
					strings[12] = str;
					str = "";
					number = 12;
					break;
				case 12:
					strings[13] = str;
					str = "";
					number = 13;
					break;
				case 13:
					strings[14] = str;
					str = "";
					number = 14;
					break;
				case 14:
					strings[15] = str;
					// The last slot ends the labelled loop; the table is then complete.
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
