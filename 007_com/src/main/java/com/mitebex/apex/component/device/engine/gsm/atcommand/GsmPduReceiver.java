package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.gsm.GsmInboundMessage;
import com.mitebex.apex.component.device.engine.gsm.GsmStatusReportMessage;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

/**
 *=================================================================================================
 * GSMPduReceiver represents a GSM receiver for SMS messages.
 * These messages received in Protocol Data Unit (PDU) format.
 *=================================================================================================
 */
public class GsmPduReceiver extends TelviRoObject implements GsmReceiver
{
	private static final String STR_0 = unmask("D\0y\u0016\0");
	private static final String STR_1 = unmask("r=\u0678\u79b8\u553f\u3623\u59b3\u0586\0");
	private static final String STR_2 = unmask("r=\u0678\u79b8\u5151\u3623\u59b3\u0d97\u2eef\u0e0f\ued27\u509e\u2c96\0");
	private static final String STR_3 = unmask("\u48b4\u68b6\u4cc1\u34dd\0");
	private static final String STR_4 = unmask("O\u0019X|\0");
	private static final String STR_5 = unmask("_\u00028\0");
	private static final String STR_6 = unmask("\u48b4\u68b6\u4cc1\u34dd\u5a86\0");


	public GsmPduReceiver() {};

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
					key = 35;
					break;
				case 1:
					key = 102;
					break;
				case 2:
					key = 41;
					break;
				case 3:
					key = 52;
					break;
				default:
					key = 47;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Read a message and sets the inbound object fields using the specified list.
	 *
	 * @param	driver				the Serial Port driver
	 * @param	msgs				the Inbound Messages
	 * @param  msgStorageClass		the Class of Messages
	 * @param  timeout				the driver timeout.
	 */
	@Override
	public void readMessage(SerialPortDriver	driver,
							List<GsmInboundMessage>	msgs,
							GsmInboundMessage.Class msgStorageClass,
							int					timeout)
	throws IOException, UnsupportedCommOperationException
	{
		String msgListCmdReply = driver.getOneLineResponse(100);

		/* Is there any message already listed? */
		if (isMsgListReply(msgListCmdReply))
		{
			readMessageFromModem(driver, msgs, timeout, msgListCmdReply);
			if (!GsmATGenCommands.z)
				return;
		}

		if (msgListCmdReply != null &&
			!msgListCmdReply.contains(STR_0))
		{
			driver.getOneLineResponse(STR_0,
									  STR_4,
									  100);
		}


		driver.send(STR_1);
		driver.getOneLineResponse(STR_0,
								  STR_4,
								  timeout);

		driver.send(STR_2.replace(STR_3,
								  msgStorageClass.getPduString()));

		msgListCmdReply = driver.getOneLineResponse(timeout);
		while (StringUtility.isEmptyString(msgListCmdReply))
		{
			msgListCmdReply = driver.getOneLineResponse(timeout);
			if (msgListCmdReply == null)
			{
				break;
			}
		}
		readMessageFromModem(driver, msgs, timeout, msgListCmdReply);
	}


	/**
	 * Reads messages from the modem until msg list cmd reply is complete.
	 *
	 * @param	driver				the Serial Port driver
	 * @param	msgs				the Inbound Messages
	 * @param  timeout				the driver timeout.
	 * @param	msgListCmdReply     the reply from the modem from the command to read the msg list.
	 */
	private void readMessageFromModem(SerialPortDriver	driver,
									  List<GsmInboundMessage>	msgs,
									  int				timeout,
									  String			msgListCmdReply)
	throws IOException, UnsupportedCommOperationException
	{
		boolean isDone = GsmATGenCommands.z;

		/* Parse the msg until it is finished */
		while (msgListCmdReply != null || isDone)
		{
			/* It may be empty at first */
			if (StringUtility.isEmptyString(msgListCmdReply))
			{
				msgListCmdReply = driver.getOneLineResponse(timeout);
				if (!isDone)
					continue;
			}

			/* Trim the reply */
			msgListCmdReply = msgListCmdReply.trim();

			/* Did we reach the end of message queue or is it end of this msg? */
			if (msgListCmdReply.equalsIgnoreCase(STR_0)
				&& !isDone)
			{
				break;
			}

			/* Is this a msg list entry header? */
			if (isMsgListReply(msgListCmdReply))
			{
				/* decode the msg's index; the pdu follows on the next line */
				int colonPos = msgListCmdReply.indexOf(':');
				int commaPos = msgListCmdReply.indexOf(',');

				if ((colonPos > 0) && (commaPos > colonPos))
				{
					int msgIndex = Integer.parseInt(msgListCmdReply.substring(colonPos + 1, commaPos).trim());
					msgListCmdReply = driver.getOneLineResponse(timeout);
					msgs.add(createInboundMessage(msgListCmdReply, msgIndex));
				}
			}

			msgListCmdReply = driver.getOneLineResponse(timeout);

			if (isDone)
				break;
		}
	}


	/**
	 * Creates the correct object based on Message type
	 *
	 * @param	msg				the Message String
	 * @param  index			the Message Index
	 */
	private GsmInboundMessage createInboundMessage(String msg, int index)
	{
		GsmInboundMessage inbound = null;

		if (isIncomingMessage(msg))
			inbound = new GsmInboundMessage(msg, index);
		else
		if (isStatusReportMessage(msg))
			inbound = new GsmStatusReportMessage(msg, index);

		return inbound;
	}


	/**
	 * Is Incoming Message.
	 *
	 * @param	msg				the Message String
	 */
	private boolean isIncomingMessage(String msg)
	{
		int smscSize = Integer.parseInt(msg.substring(0,
													  2),
										16);

		int pduTypeFlags = Integer.parseInt(msg.substring((smscSize + 1) * 2,
														  (((smscSize + 1) * 2) + 2)),
											16);

		/* Accept only DELIVER type messages */
		if ((pduTypeFlags & 0x03) == 0)
			return true;

		return false;
	}


	/**
	 * Is Status Report Message.
	 *
	 * @param	msg				the Message String
	 */
	private boolean isStatusReportMessage(String msg)
	{
		int smscSize = Integer.parseInt(msg.substring(0,
													  2),
										16);

		int pduTypeFlags = Integer.parseInt(msg.substring((smscSize + 1) * 2,
														  (((smscSize + 1) * 2) + 2)),
										16);

		/* Accept STATUS REPORT type messages */
		if ((pduTypeFlags & 0x02) == 0x02)
			return true;

		return false;
	}


	/**
	 * Checks if the msg Reply is from a read cmd.
	 * @param replyStr		the reply line
	 * @return	true if the reply starts with the msg list prefix
	 */
	private boolean isMsgListReply(String replyStr)
	{
		boolean isReply = false;
		if (!StringUtility.isEmptyString(replyStr))
			isReply = replyStr.startsWith(STR_2.replace(STR_6,
														"").replace(STR_5,
																	""));
		return isReply;
	}
}
