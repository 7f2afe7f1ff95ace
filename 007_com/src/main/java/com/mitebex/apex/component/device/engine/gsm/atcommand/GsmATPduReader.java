package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.gsm.GsmInboundMessage;
import com.mitebex.apex.component.device.engine.gsm.GsmSerialPortDriver;
import com.mitebex.apex.component.device.engine.gsm.GsmStatusReportMessage;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

/**
 * GSM message reader
 * This class should only be used to read Protocol Data Units
 *
 */
public class GsmATPduReader extends TelviRoObject {
	
	private static final int strInts[] = {
        39, 27, 28, 39, 46
    };
	
	private static GsmATPduReader instance;
	private static final String strings[];
	
	static {
		String tmp[] = new String[7];
		tmp[0] = transformString("");
		tmp[1] = transformString("");
		tmp[2] = transformString("");
		tmp[3] = transformString("");
		tmp[4] = transformString("");
		tmp[5] = transformString("");
		tmp[6] = transformString("");
		strings = tmp;
	}
	
	/**
	 * Returns an instance of this class
	 * 
	 * @return An instance of GsmATPduReader.
	 */
	public static synchronized GsmATPduReader getInstance() {
		if (null == instance) {
			instance = new GsmATPduReader();
		}
		return instance;
	}
	
	/**
	 * Reads inbound messages from the modem.
	 * 
	 * @param driver The GsmSerialPortDriver instance to use to read the messages.
	 * @param messages The list the read messages are added to.
	 * @param messageType The class of messages to read.
	 * @param timeout The timeout in milliseconds to read timeout from the serial port.
	 * @throws IOException If a read error occurs in the serial port driver.
	 * @throws UnsupportedCommOperationException If there is an error setting the read timeout in the serial port driver.
	 */
	public void readMessage(GsmSerialPortDriver driver, List<GsmInboundMessage> messages, int messageType, int timeout) throws IOException, UnsupportedCommOperationException
	{
		boolean commandsOff = GsmATGenCommands.enabled;
		String inputLine = driver.getOneLineResponse(100);
		
		if (isMsgListReply(inputLine)) {
			readMessageFromModem(driver, messages, timeout, inputLine);
			if (!commandsOff) {
				return;			
			}
		}
		
		if (inputLine != null && !inputLine.contains(strings[3])) {
			driver.getOneLineResponse(strings[3], strings[5], 100);
		}
		
		// If here, the modem did not send a message list, so request it
		driver.send(strings[4]);
		
		// Read the response
		driver.getOneLineResponse(strings[3], strings[5], timeout);
		
		// Now according to the type of message chosen at begining, select them
		chooseMessageClass(driver, messageType);
		
		inputLine = driver.getOneLineResponse(timeout);
		
		// Skip empty lines until a line arrives or the port stops answering
		boolean skipCheck = commandsOff;
		while (skipCheck || StringUtility.isEmptyString(inputLine)) {
			inputLine = driver.getOneLineResponse(timeout);
			if (inputLine == null && !commandsOff) {
				break;
			}
			skipCheck = false;
		}
		
		readMessageFromModem(driver, messages, timeout, inputLine);

	}
	
	/**
	 * Reads the message list sent by the modem and adds the messages found to the given list.
	 * 
	 * @param driver The GsmSerialPortDriver instance to use to read the messages.
	 * @param messages The list the read messages are added to.
	 * @param timeout The timeout in milliseconds to read timeout from the serial port.
	 * @param inputLine The first line of the list.
	 * 
	 * @throws IOException If a read error occurs in the serial port driver.
	 * @throws UnsupportedCommOperationException If there is an error setting the read timeout in the serial port driver.
	 */
	private void readMessageFromModem(GsmSerialPortDriver driver, List<GsmInboundMessage> messages, int timeout, String inputLine) throws IOException, UnsupportedCommOperationException {
		boolean commandsOff = GsmATGenCommands.enabled;

		while (inputLine != null || commandsOff) {
			
			if (StringUtility.isEmptyString(inputLine)) {
				inputLine = driver.getOneLineResponse(timeout);
				if (!commandsOff) {
					continue;
				}
			}
			inputLine = inputLine.trim();
			if (inputLine.equalsIgnoreCase(strings[3]) && !commandsOff) {
				return;
			}
			
			if (isMsgListReply(inputLine)) {
				int startIndex = inputLine.indexOf(':');
				int endIndex = inputLine.indexOf(',');
				
				if (startIndex > 0 && endIndex > startIndex) {
					int msgIndex = Integer.parseInt(inputLine.substring(startIndex + 1, endIndex).trim());
					
					// The PDU is read as a single line
					inputLine = driver.getOneLineResponse(timeout);
					messages.add(createInboundMessage(inputLine, msgIndex));
				}
			}
			
			inputLine = driver.getOneLineResponse(timeout);
			if (commandsOff) {
				break;
			}
		}
	}
	
	/**
	 * Selects the class of messages to read.
	 * 
	 * @param driver The GsmSerialPortDriver instance to send the command to.
	 * @param messageType The class of messages to read.
	 * 
	 * @throws IOException If a read error occurs in the serial port driver.
	 * @throws UnsupportedCommOperationException If there is an error setting the read timeout in the serial port driver.
	 */
	private void chooseMessageClass(GsmSerialPortDriver driver, int messageType) throws IOException, UnsupportedCommOperationException {
		boolean isEnabled = GsmATGenCommands.enabled;
		
		switch (messageType) {
		case 0:
			driver.send(strings[1].replace(strings[6], ""));
			if (!isEnabled) {
				return;
			}
		case 1:
			driver.send(strings[1].replace(strings[6], ""));
			if (!isEnabled) {
				return;	
			}
		case 2:
			driver.send(strings[1].replace(strings[6], ""));
			if (!isEnabled) {
				return;
			}
		case 3:
			driver.send(strings[1].replace(strings[6], ""));
			if (!isEnabled) {
				return;
			}
			driver.send(strings[1].replace(strings[6], ""));
			return;
		case 4:
        	driver.send(strings[1].replace(strings[6], ""));
		}
	}
	
	/**
	 * Creates an inbound or status report message from a PDU line.
	 * 
	 * @param pduLine The PDU read from the modem.
	 * @param messageIndex The index of the message in the modem.
	 * @return The message, or null if the PDU is neither an incoming message nor a status report.
	 */
	private GsmInboundMessage createInboundMessage(String pduLine, int messageIndex) {
		GsmInboundMessage inboundMessage = null;
		
		if (isIncomingMessage(pduLine)) {
			inboundMessage = new GsmInboundMessage(pduLine, messageIndex);
		}
		else
			if (isStatusReportMessage(pduLine)) {
				inboundMessage = new GsmStatusReportMessage(pduLine, messageIndex);
			}
		return inboundMessage;
	}
	
	/**
	 * Check if the PDU is for an incoming message or not.
	 * 
	 * @param pdu The PDU to check.
	 * @return true if the PDU is an incoming message.
	 */
	private boolean isIncomingMessage(String pdu) {
		boolean isIncoming = false;
		
		//Skip our SMSC address
		String cleanPdu = pdu.substring(2 + Integer.parseInt(pdu.substring(0, 2), 16) * 2);

		if ((Integer.parseInt(cleanPdu.substring(0, 2), 16) & 0x03) == 0) {
			isIncoming = true;
		}
		
		return isIncoming;
	}
	
	/**
	 * Check if the PDU is a status report or not.
	 * 
	 * @param pdu The PDU to check.
	 * @return true if the PDU is a status report.
	 */
	private boolean isStatusReportMessage(String pdu) {
		boolean isStatusReport = false;
		
		//Skip our SMSC address
		String cleanPdu = pdu.substring(2 + Integer.parseInt(pdu.substring(0, 2), 16) * 2);

		if ((Integer.parseInt(cleanPdu.substring(0, 2), 16) & 0x02) == 0x02) {
			isStatusReport = true;
		}
		
		return isStatusReport;
	}
	
	private boolean isMsgListReply(String message) {
		boolean isMsgList = false;
		
		if (!StringUtility.isEmptyString(message)) {
			isMsgList = message.startsWith(strings[1].replace(strings[0], "").replace(strings[2], ""));
		}
		return isMsgList;
	}

	private static String transformString(String strToTransform)
	{
		int i = 0;
		char ach[] = strToTransform.toCharArray();
		int l = ach.length;
		while (i < l) 	{
			ach[i] = (char)(ach[i] ^ strInts[i % 5]);
			i++;
		}
		return new String(ach).intern();
	}

}
