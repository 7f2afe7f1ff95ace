/*
 * Reads SMS messages from a GSM modem over a serial port in text mode and turns each listed
 * message into a GsmInboundMessage added to the caller's list. readMessage sends two setup
 * commands, then chooseMessageClass sends the list command for the requested class, and
 * readAndProcessAsciiLine hands the reply lines to readMessageFromModem. If the first reply is not
 * a list reply, the setup and list commands are resent once before parsing. readMessageFromModem
 * gathers header and body lines into one status string, then cuts out the type, phone address,
 * timestamp and body at fixed positions and delimiters. All command and reply text comes from the
 * string table built by the static initializer.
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

	private static final String STRING_EMPTY = "";
	
	private static final int ASCII_IDX_TYPE = 6;
	
	private static final int ASCII_IDX_YEAR = 0;
	
	private static final int ASCII_IDX_MONTH = 3;
	
	private static final int ASCII_IDX_DAY = 6;
	
	private static final int ASCII_IDX_HOUR = 9;
	
	private static final int ASCII_IDX_MINUTE = 12;
	
	private static final int ASCII_IDX_SECOND = 15;
	
	private static final int YEAR_FIELD_LENGTH = 2;
	
	private static final int MONTH_FIELD_LENGTH = 2;
	
	private static final int DAY_FIELD_LENGTH = 2;
	
	private static final int HOUR_FIELD_LENGTH = 2;
	
	private static final int MIN_FIELD_LENGTH = 2;
	
	private static final int SEC_FIELD_LENGTH = 2;
	
	private static final char MESSAGE_BODY_SEP = '~';
	
	private static final char QUOTE = '"';
	
	private static final String[] strings;

	// Singleton

	private static GsmATAsciiReader instance = null;

	/**
	 * Lazily creates the one shared instance; synchronized so two threads calling at once cannot
	 * each create one.
	 */
	public static synchronized GsmATAsciiReader getInstance() {
		if (instance == null) {
			instance = new GsmATAsciiReader();
		}
		return instance;
	}
	
	/**
	 * The order matters: each setup command waits for its one-line reply before the next is sent,
	 * and only then is the list command issued and its reply read.
	 */
	public void readMessage(GsmSerialPortDriver port, List<GsmInboundMessage> readMessages, int msgClass, int timeout) throws IOException, UnsupportedCommOperationException {
		port.send(strings[3]);
		port.getOneLineResponse(strings[2], strings[0], timeout);
		port.send(strings[1]);
		port.getOneLineResponse(strings[2], strings[0], timeout);
		chooseMessageClass(port, msgClass, timeout);
		readAndProcessAsciiLine(port, readMessages, msgClass, timeout);
	}
	
	/**
	 * Only classes 0 and 1 send a command, each filling the placeholder strings[9] in strings[5]
	 * with a different value; classes 2 to 4 throw TransportRecoverableException, and any other
	 * value sends nothing and returns.
	 */
	private void chooseMessageClass(GsmSerialPortDriver port, int msgClass, int timeout) throws IOException, UnsupportedCommOperationException {
		switch (msgClass) {
			case 0: {
				port.send(strings[5].replace(strings[9], strings[7]));
				break;
			}

			case 1: {
				port.send(strings[5].replace(strings[9], strings[8]));
				break;
			}

			case 2: {
				throw new TransportRecoverableException(logString(LogMessages.GSM_MESSAGE_CLASS_ERROR, new Object[0]));
			}

			case 3: {
				throw new TransportRecoverableException(logString(LogMessages.GSM_MESSAGE_CLASS_ERROR, new Object[0]));
			}

			case 4: {
				throw new TransportRecoverableException(logString(LogMessages.GSM_MESSAGE_CLASS_ERROR, new Object[0]));
			}
		}
	}
	
	/**
	 * A null first line skips the list-reply path and the drain step, and goes straight to
	 * resending the commands.
	 */
	private void readAndProcessAsciiLine(GsmSerialPortDriver port, List<GsmInboundMessage> readMessages, int msgClass, int timeout) throws IOException, UnsupportedCommOperationException {
		String line = port.getOneLineResponse(timeout);
		if (isMsgListReply(line)) {
			readMessageFromModem(port, readMessages, timeout, line);
			return;
		}
		// If the first line was not already the success reply, wait for it, so the resent commands
		// do not get the previous command's answer.
		if ((line != null) && !line.contains(strings[2])) {
			port.getOneLineResponse(strings[2], strings[0], timeout);
		}
		port.send(strings[3]);
		port.getOneLineResponse(strings[2], strings[0], timeout);
		chooseMessageClass(port, msgClass, timeout);
		line = port.getOneLineResponse(timeout);
		// Skip empty lines until the list reply starts or the port yields nothing
		do {
			if (StringUtility.isEmptyString(line)) {
				line = port.getOneLineResponse(timeout);
				if ((line == null)) {
					break;
				}
			} else {
				break;
			}
		} while (true);
		// line can still be null here; readMessageFromModem then returns at once and adds nothing.
		readMessageFromModem(port, readMessages, timeout, line);
	}
	
	/**
	 * Loops until the port returns null or the line equal to strings[2] arrives, adding one
	 * message for each complete header and body.
	 */
	private void readMessageFromModem(GsmSerialPortDriver port, List<GsmInboundMessage> readMessages, int timeout, String line) throws IOException, UnsupportedCommOperationException {
		Calendar calendar = Calendar.getInstance();
		String msgStatus = STRING_EMPTY;
		StringBuffer fieldBuff = new StringBuffer();
		int i;
		while (line != null) {
			if (StringUtility.isEmptyString(line)) {
				line = port.getOneLineResponse(timeout);
				continue;
			}
			line = line.trim();
			if (line.equalsIgnoreCase(strings[2])) {
				break;
			}
			// A line starting with strings[12] begins a new header and replaces msgStatus; a line
			// without it is appended as body text; a line holding it further in appends the filler
			// strings[11] instead.
			if (line.indexOf(strings[12]) == 0) {
				msgStatus = line;
			} else if ((line.indexOf(strings[12]) == -1) && (line.length() > 0)) {
				msgStatus = msgStatus + STRING_EMPTY + line;
			} else {
				msgStatus = msgStatus + STRING_EMPTY + strings[11];
			}
			if ((msgStatus.indexOf(strings[14]) >= 0) || (msgStatus.indexOf(strings[8]) >= 0)) {

				if (msgStatus.indexOf(STRING_EMPTY) != -1) {
					fieldBuff.setLength(0);
					// The type field starts at fixed offset 6 and runs up to the first comma; a
					// non-numeric field makes parseInt throw NumberFormatException.
					i = ASCII_IDX_TYPE;
					while (msgStatus.charAt(i) != ',') {
						fieldBuff.append(msgStatus.charAt(i));
						i++;
					}
					int type = Integer.parseInt(fieldBuff.toString().trim());

					// The phone address is enclosed by the second pair of quotes
					i = msgStatus.indexOf(QUOTE, msgStatus.indexOf(QUOTE, msgStatus.indexOf(QUOTE) + 1) + 1) + 1;
					fieldBuff.setLength(0);
					while (msgStatus.charAt(i) != QUOTE) {
						fieldBuff.append(msgStatus.charAt(i));
						i++;
					}
					String phoneAddress = fieldBuff.toString();
					// Step past the address's closing quote, then past the next opening quote, so
					// i points at the first timestamp character.
					i++;
					i = msgStatus.indexOf(QUOTE, i) + 1;

					// Each two-character field starts three characters after the previous one,
					// with one separator between them: day is read from i+6 to i+8, hour from i+9
					// to i+11. The separators themselves are never checked.
					String day = msgStatus.substring(i + ASCII_IDX_DAY, i
							+ ASCII_IDX_DAY + DAY_FIELD_LENGTH);
					String month = msgStatus.substring(i + ASCII_IDX_MONTH, i
							+ ASCII_IDX_MONTH + MONTH_FIELD_LENGTH);
					// The two-digit year is prefixed with strings[10] to form the full year.
					String year = strings[10]
							+ msgStatus.substring(i + ASCII_IDX_YEAR, i
									+ ASCII_IDX_YEAR + YEAR_FIELD_LENGTH);
					String hour = msgStatus.substring(i + ASCII_IDX_HOUR, i
							+ ASCII_IDX_HOUR + HOUR_FIELD_LENGTH);
					String minute = msgStatus.substring(i + ASCII_IDX_MINUTE, i
							+ ASCII_IDX_MINUTE + MIN_FIELD_LENGTH);
					String second = msgStatus.substring(i + ASCII_IDX_SECOND, i
							+ ASCII_IDX_SECOND + SEC_FIELD_LENGTH);
					// The month is reduced by one because Calendar months are zero-based;
					// milliseconds are not reset, so they keep the value from
					// Calendar.getInstance().
					calendar.set(Integer.parseInt(year),
							Integer.parseInt(month) - 1, Integer
									.parseInt(day), Integer
									.parseInt(hour), Integer
									.parseInt(minute), Integer
									.parseInt(second));

					Date receivedDate = calendar.getTime();
					// The body is everything after the first '~'; with no '~', indexOf gives -1
					// and the whole status string becomes the body.
					String message = msgStatus.substring(msgStatus
							.indexOf(MESSAGE_BODY_SEP) + 1);
					readMessages.add(createInboundMessage(message, receivedDate, phoneAddress, type));
					// Cleared so that the next header line starts a fresh record.
					msgStatus = STRING_EMPTY;
				}
			} else if (msgStatus.indexOf(strings[13]) >= 0) {
				logInfo(LogMessages.GSM_IGNORE_SENT_MSG, new Object[0]);
			} else if (msgStatus.indexOf(strings[15]) >= 0) {
				logInfo(LogMessages.GSM_IGNORE_UNSENT_MSG, new Object[0]);
			}
			line = port.getOneLineResponse(timeout);
		}
	}
	
	/**
	 * A body equal to the filler strings[11] gives a message with empty text; any other body is
	 * treated as hex and converted with the default GSM 7-bit alphabet.
	 */
	private  GsmInboundMessage createInboundMessage(String hexBody, Date receivedDate, String phoneAddress, int type) {
		GsmInboundMessage inbound = null;
		if (hexBody.equalsIgnoreCase(strings[11])) {
			inbound = new GsmInboundMessage(receivedDate, phoneAddress, "", type);
		} else {
			String body = EngineAlphabets.getInstance().hex2Text(hexBody, EngineAlphabetsCharSet.GSM_7BIT_DEFAULT);
			inbound = new GsmInboundMessage(receivedDate, phoneAddress, body, type);
		}
		return inbound;
	}
	
	/**
	 * Compares the line's start with the list command strings[5] after every occurrence of
	 * strings[4] and strings[6] is removed from it; an empty or null line is never a list reply.
	 */
	private boolean isMsgListReply(String line) {
		boolean b = false;
		if (!StringUtility.isEmptyString(line)) {
			b = line.startsWith(strings[5].replace(strings[4], STRING_EMPTY).replace(strings[6], STRING_EMPTY));
		}
		return b;
	}
	
	// Decodes the string table used during a read

	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				// Each character is XORed with one of five key values chosen by its position
				// modulo 5, so position 7 uses the third value, 14.
				chars[pos] = (char) (chars[pos] ^ (pos % 5 == 0 ? 84 : pos % 5 == 1 ? 27 : pos % 5 == 2 ? 14 : pos % 5 == 3 ? 82 : 63));
			}
			// Interned so that equal table entries share one String instance.
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}

}
