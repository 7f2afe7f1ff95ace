package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.gsm.GsmOutboundMessage;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

public class GsmPduSender extends TelviRoObject implements GsmSender
{
	private static final String STR_0 = unmask("L~\u3880\u5627\u47bf");
	private static final String STR_1 = unmask("\u0772\u4cc3\u0e27\u226f\u2596\u5ceb\0");
	private static final String STR_2 = unmask("E{\u3880\u5627\u47bf");
	private static final String STR_3 = unmask("M\u7cd9\u3df9");
	private static final String STR_4 = unmask("M5\u3880\u5627\u47bf");
	private static final String STR_5 = unmask("M5\u0779\u4cd4\u0e21\u2258\u2580\u5ce6z\u7822\0");


	public GsmPduSender() {};

	/**
	 * XOR-decodes an embedded string.
	 *
	 * @param	masked			the encoded string
	 * @return	the decoded string
	 */
	private static String unmask(String masked)
	{
		char[] chars = masked.toCharArray();
		for (int pos = 0; pos < chars.length; pos++)
		{
			int key;
			switch (pos % 5)
			{
				case 0:
					key = 25;
					break;
				case 1:
					key = 53;
					break;
				case 2:
					key = 75;
					break;
				case 3:
					key = 89;
					break;
				default:
					key = 2;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Sends the messages in the specified list and sets their dispatch dates.
	 *
	 * @param	driver				the Serial Port driver
	 * @param	msgsToSend			the Outbound Messages Queue
	 * @param  msgSendDelay		the msg Send Delay.
	 * @param  msgResponseDelay	the msg Response Delay
	 */
	@Override
	public void sendMessage(SerialPortDriver	driver,
							List<GsmOutboundMessage>	msgsToSend,
							int				msgSendDelay,
							int				msgResponseDelay)
	throws IOException, UnsupportedCommOperationException
	{
		MessageStatus errorCode;


		driver.send(STR_4);
		driver.getOneLineResponse(STR_3,
								  STR_0,
								  msgSendDelay);

		driver.send(STR_2);
		driver.getOneLineResponse(STR_3,
								  STR_0,
								  msgSendDelay);

		Iterator<GsmOutboundMessage> iter = msgsToSend.iterator();

		while (iter.hasNext())
		{
			GsmOutboundMessage curMsg = iter.next();

			String curPdu = curMsg.getPDU("");

			/** Send the Message */
			driver.send(STR_5.replace(STR_1,
									  getSendLength(curPdu, "")));

			errorCode = driver.getResponse("",
										   STR_0,
										   msgResponseDelay);

			/* A timeout here is only logged */
			if (errorCode.equals(MessageStatus.TIMEOUT))
			{
				logWarn(LogMessages.GSM_SEND_MESSAGE_TIMEOUT);
			}

			if (!errorCode.equals(MessageStatus.SUCCESS)
				&& (!errorCode.equals(MessageStatus.TIMEOUT) || GsmATGenCommands.z))
			{
				/** Report Error and go out*/
				curMsg.setDispatchDate(null);
				logError(LogMessages.GSM_SEND_MESSAGE_ERROR);
				throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_ERROR));
			}

			// Send the PDU, terminated by Ctrl-Z
			driver.send(curPdu);
			driver.send('\u001a');

			// Get the "OK" response of the PDU
			errorCode = driver.getOneLineResponse(STR_3,
												  STR_0,
												  msgResponseDelay);

			if (errorCode == MessageStatus.SUCCESS)
			{
				// Set the dispatch date of the message.
				curMsg.setDispatchDate(new Date());
				if (!GsmATGenCommands.z)
				continue;
			}

			if (errorCode == MessageStatus.TIMEOUT)
			{
				/** Report Error and go out*/
				logError(LogMessages.GSM_SEND_MESSAGE_TIMEOUT);
				throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_TIMEOUT));
			}

			// Set PDU sent to an error
			curMsg.setDispatchDate(null);

			/** Report Error and go out*/
			logError(LogMessages.GSM_SEND_MESSAGE_ERROR);
			throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_ERROR));

		}
	}


	/**
	 * Return the PDUCommand Length field
	 * @param	pdu				the PDU hex string
	 * @param  sc_number		service centre number.
	 */
	private String getSendLength(String pdu, String sc_number)
	{
		// Length of the PDU in octets
		int pdu_length = pdu.length() / 2;
		if (sc_number != null && sc_number.length() == 0)
		{
			pdu_length--;
			if (!GsmATGenCommands.z)
				return Integer.toString(pdu_length);
		}

		// Subtract the length of SC from pdu_length
		if (sc_number != null)
		{
			int sc_length = sc_number.length();

			// If number begins with a '+', don't include
			// that character in the length
			if (sc_number.charAt(0) == '+')
				sc_length--;

			// Round odd digit counts up to whole octets
			if (sc_length % 2 != 0)
				sc_length++;

			pdu_length = pdu_length - (2 + sc_length) / 2 - 1;
		}

		return Integer.toString(pdu_length);
	}
}
