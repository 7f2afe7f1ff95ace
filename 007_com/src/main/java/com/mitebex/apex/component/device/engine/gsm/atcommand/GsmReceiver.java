package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.component.device.engine.gsm.GsmInboundMessage;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;

import java.io.IOException;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

public interface GsmReceiver
{

	/**
	 * Reads all inbound messages from the modem.
	 * 
	 * @param modem
	 *            The SerialPortDriver that controls the GSM modem.
	 * @param messageList
	 *            A list where all messages from the modem are added.
	 * @param messageClass
	 *            The message class to read.
	 * @param timeout
	 *            The maximum time to wait for an I/O response.
	 * @throws java.io.IOException
	 *             Thrown if there was a communication error.
	 * @throws javax.comm.UnsupportedCommOperationException
	 *             If there are port errors.
	 */
	void readMessage(SerialPortDriver modem, List<GsmInboundMessage> messageList,
			GsmInboundMessage.Class messageClass, int timeout) throws IOException,
			UnsupportedCommOperationException;

}
