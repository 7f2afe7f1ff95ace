package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.gsm.GsmInboundMessage;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabets;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabetsCharSet;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

/**
 * GSM Ascii Receiver implementation where ASCII commands are used to
 * control/manipulate the device.
 */
public class GsmAsciiReceiver extends TelviRoObject implements GsmReceiver {

	// transcoded strings for this class
	private static final String[] STRINGS;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			STRINGS[index] = decode(encoded[index]);
		}
	}

	// XOR decoding of the transcoded strings with a five character key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 53;
				break;
			case 1:
				key = 82;
				break;
			case 2:
				key = 76;
				break;
			case 3:
				key = 6;
				break;
			default:
				key = 9;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public void readMessage(SerialPortDriver serialPort,
			List<GsmInboundMessage> messageDelivery, 
			GsmInboundMessage.Class messageClass, int replyTimeout)
			throws IOException, UnsupportedCommOperationException {

		serialPort.send(STRINGS[2]);
		serialPort.getOneLineResponse(STRINGS[3], STRINGS[1], replyTimeout);

		serialPort.send(STRINGS[4]);
		serialPort.getOneLineResponse(STRINGS[3], STRINGS[1], replyTimeout);

		chooseMessageClass(serialPort, messageClass, replyTimeout);

		// Process messages from buffer
		readAndProcessAsciiLine(serialPort, messageDelivery, 
				messageClass, replyTimeout);
	}

	private void chooseMessageClass(SerialPortDriver serialPort, 
			GsmInboundMessage.Class messageClass, 
			int replyTimeout) throws IOException, UnsupportedCommOperationException {
		
		// choose message class
		String classValStr = messageClass.getAsciiString();
		if (classValStr == null) {
			String errorString = logString(LogMessages.GSM_MESSAGE_CLASS_ERROR);
			throw new TransportRecoverableException(errorString);
		}
		// set messageClass to the specified value
		String classChoiceCmd = STRINGS[6].replace(STRINGS[5], classValStr);
		serialPort.send(classChoiceCmd);
	}

	private void readAndProcessAsciiLine(SerialPortDriver serialPort, List<GsmInboundMessage> messageDelivery,
			GsmInboundMessage.Class messageClass, int replyTimeout) throws IOException,
			UnsupportedCommOperationException {

		// Read first line
		String line = serialPort.getOneLineResponse(replyTimeout);

		if (isMsgListReply(line)) {			
			readMessageFromModem(serialPort, messageDelivery, replyTimeout, line);
		}
		else {
			if (line != null && !line.contains(STRINGS[3])) {
				serialPort.getOneLineResponse(STRINGS[3], STRINGS[1], replyTimeout);
			}

			serialPort.send(STRINGS[2]);
			serialPort.getOneLineResponse(STRINGS[3], STRINGS[1], replyTimeout);

			chooseMessageClass(serialPort, messageClass, replyTimeout);

			// Process messages from buffer
			line = serialPort.getOneLineResponse(replyTimeout);

			// skip all empty lines
			while (StringUtility.isEmptyString(line)) {
				line = serialPort.getOneLineResponse(replyTimeout);
				if (line == null) {
					break;
				}
			}

			// read the received messages
			readMessageFromModem(serialPort, messageDelivery, replyTimeout, line);
		}
	}

	/**
	 * This method will read from the modem one line at a time. It extracts the
	 * various pieces of every listed message (index, phone number, date, text)
	 * and adds the resulting messages to the given list.
	 */
	private void readMessageFromModem(SerialPortDriver serialPort,
			List<GsmInboundMessage> messageDelivery, int replyTimeout, String line) 
			throws IOException, UnsupportedCommOperationException {
		String recvdDate, recvdTime;

		String phNumSenderString = "";
		StringBuffer dString; // String buffer to extract each setting
		int messageBeginIndex; // Used as index within every header line to
								// signify the beginning character
		String year; // creating a String object "year"
		Calendar cal = Calendar.getInstance();

		// Declare integer variable
		int year_int, month_int, day_int;

		int currentMessageIndex; // index of the message on the device

		while (line != null) {
			// skip empty lines
			if (StringUtility.isEmptyString(line)) {
				line = serialPort.getOneLineResponse(replyTimeout);
				continue;
			}

			line = line.trim();

			if (line.equalsIgnoreCase(STRINGS[3]))
				break;

			if (line.indexOf(STRINGS[10]) == 0) {
				line = line.trim();
				phNumSenderString = line;
			} else if (line.indexOf(STRINGS[10]) == -1 && line.length() > 0) {
				phNumSenderString += "" + line;
			} else {
				phNumSenderString += "" + STRINGS[0];
			}

			if ((phNumSenderString.indexOf(STRINGS[11]) >= 0)
					|| (phNumSenderString.indexOf(STRINGS[12]) >= 0)) {
				if (phNumSenderString.indexOf("") == -1) {
					line = serialPort.getOneLineResponse(replyTimeout);
					continue;
				}
				dString = new StringBuffer();
				messageBeginIndex = 6;
				dString.setLength(0);
				char recvdLine;
				// The following loops rebuild the message index and the
				// phone number
				while (phNumSenderString.charAt(messageBeginIndex) != ',') {
					dString.append(phNumSenderString.charAt(messageBeginIndex));
					messageBeginIndex++;
				}
				currentMessageIndex = Integer.parseInt(dString.toString().trim());
				// the phone number starts after the third quote
				messageBeginIndex = phNumSenderString.indexOf(DQUOTE,
						phNumSenderString.indexOf(DQUOTE,
								phNumSenderString.indexOf(DQUOTE) + 1) + 1) + 1;
				dString.setLength(0);
				while (true) {
					recvdLine = phNumSenderString.charAt(messageBeginIndex);
					if (recvdLine == '"')
						break;
					dString.append(phNumSenderString.charAt(messageBeginIndex));
					messageBeginIndex++;
				}
				String smsSenderPhone = dString.toString();
				// step past the closing quote of the phone number
				messageBeginIndex++;
				messageBeginIndex = phNumSenderString.indexOf(DQUOTE, messageBeginIndex) + 1;
				// includes first part of date and its formatting
				recvdDate = phNumSenderString.substring(messageBeginIndex + 6,
						messageBeginIndex + 6 + 2);
				String recvdMonth = phNumSenderString.substring(messageBeginIndex + 3,
						messageBeginIndex + 3 + 2);
				String recvdYear = phNumSenderString.substring(messageBeginIndex,
						messageBeginIndex + 2);
				year = STRINGS[9] + recvdYear;
				recvdTime = phNumSenderString.substring(messageBeginIndex + 9,
						messageBeginIndex + 9 + 2);
				recvdTime += ":"
						+ phNumSenderString.substring(messageBeginIndex + 12,
								messageBeginIndex + 12 + 2);
				recvdTime += ":"
						+ phNumSenderString.substring(messageBeginIndex + 15,
								messageBeginIndex + 15 + 2);

				year_int = Integer.parseInt(year);
				month_int = Integer.parseInt(recvdMonth) - 1; // Calendar months
																// start at 0
				day_int = Integer.parseInt(recvdDate);

				String recvdTimeStoken;

				recvdTimeStoken = recvdTime.substring(0, 2); // Isolate and convert the hour (19 of 19:59:59)
				int recvdHour_int = Integer.parseInt(recvdTimeStoken);

				recvdTimeStoken = recvdTime.substring(3, 5); // Isolate and convert the minutes (59 of 19:59:59)
				int recvdMinutes_int = Integer.parseInt(recvdTimeStoken);

				recvdTimeStoken = recvdTime.substring(6, 8); // Isolate and convert the seconds (59 of 19:59:59)
				int recvdSeconds_int = Integer.parseInt(recvdTimeStoken);

				cal.set(year_int, month_int, day_int, recvdHour_int,
						recvdMinutes_int, recvdSeconds_int);
				Date receivedDate = cal.getTime();
				
				// skip header string so convert only string part
				int smsTextIx = phNumSenderString.indexOf('~') + 1;
				String smsText = phNumSenderString.substring(smsTextIx);
				
				messageDelivery.add(createInboundMessage(smsText, receivedDate, 
						smsSenderPhone, currentMessageIndex));	
				
				phNumSenderString = "";

			} else if (phNumSenderString.indexOf(STRINGS[8]) >= 0){
				logInfo(LogMessages.GSM_IGNORE_SENT_MSG);
			} else if (phNumSenderString.indexOf(STRINGS[7]) >= 0){
				logInfo(LogMessages.GSM_IGNORE_UNSENT_MSG);
			}
			line = serialPort.getOneLineResponse(replyTimeout);
		}

	}
	
	private GsmInboundMessage createInboundMessage(String smsText, Date receivedDate, 
			String smsSenderPhone, int currentMessageIndex) {
		
		GsmInboundMessage currentGsmMessage = null;
		if (smsText.equalsIgnoreCase(STRINGS[0])) {
			// create message without text
			currentGsmMessage = new GsmInboundMessage(receivedDate, 
					smsSenderPhone, "", currentMessageIndex);
		} else {
			// create message
			currentGsmMessage = new GsmInboundMessage(receivedDate, 
					smsSenderPhone, 
					EngineAlphabets.getInstance().hex2Text(smsText, EngineAlphabetsCharSet.GSM_7BIT_DEFAULT), 
					currentMessageIndex);
		}
		return currentGsmMessage;
	}
	
	/**
	 * Return true if the line starts with the message list reply.
	 */
	private boolean isMsgListReply(String line) {
		boolean result = false;
		if (!StringUtility.isEmptyString(line)) {
			String comparator = STRINGS[6];
			comparator = comparator.replace(STRINGS[13],"");
			comparator = comparator.replace(STRINGS[14],"");

			result = line.startsWith(comparator);
		}
		return result;
	}

	private static final String DQUOTE = "\"";
}
