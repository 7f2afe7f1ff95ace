/*
 * Parses one received UCP frame into a new message object. It checks the STX/ETX framing, the
 * minimum size, the numeric transaction reference and the length. It then reads the O/R marker and
 * operation type from fixed offsets, picks an operation class or a reply object, and copies the
 * slash-separated fields in. The carried checksum is compared with the computed one only after
 * that. Every failed check throws TransportUnrecoverableException with the matching log message,
 * and results never go into the singleton itself.
 */
package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;

public class UcpInboundMessage extends AbstractUcpMessage
{
	private static UcpInboundMessage instance;

	/**
	 * Lazily creates one shared parser under the class lock.
	 */
	public static synchronized UcpInboundMessage getInstance()
	{
		if (instance == null)
		{
			instance = new UcpInboundMessage();
		}
		return instance;
	}

	public AbstractUcpMessage parseMessage(String ucpMessage)
	{
		if (ucpMessage.startsWith(STX_STR) && ucpMessage.endsWith(ETX_STR))
		{
			// header: STX, trn, length, O/R, operation type and the first data byte
			if (ucpMessage.length() < 16)
			{
				throw new TransportUnrecoverableException(logString(LogMessages.UCP_INVALID_LENGTH));
			}

			// Offsets expected: STX at 0, trn at 1-2, length at 4-8, O/R at 10 and operation type
			// at 12-13, with separators at 3, 9, 11 and 14. For a reply, index 15 holds A or N.
			int trn;
			int length;
			try
			{
				// trn
				trn = Integer.parseInt(ucpMessage.substring(1, 3));

				// length
				length = Integer.parseInt(ucpMessage.substring(4, 9));
			}
			catch (NumberFormatException e)
			{
				throw new TransportUnrecoverableException(logString(LogMessages.UCP_INVALID_HEADER));
			}

			// length must be [totalLength-2]
			if (length != ucpMessage.length() - 2)
			{
				throw new TransportUnrecoverableException(logString(LogMessages.UCP_INVALID_LENGTH));
			}

			char or = ucpMessage.charAt(10);

			int ot;
			try
			{
				ot = Integer.parseInt(ucpMessage.substring(12, 14));
			}
			catch (NumberFormatException e)
			{
				throw new TransportUnrecoverableException(logString(LogMessages.UCP_INVALID_TYPE));
			}

			AbstractUcpMessage ucpMessageDTO;

			if (or == 'O')
			{
				ucpMessageDTO = this.createOPMessage(ot, trn);
			}
			else
			{
				// Acknowledge or Negative-Acknowledge
				char ack = ucpMessage.charAt(15);
				if (ack == 'A')
				{
					ucpMessageDTO = this.createReplyMessage(ot, trn, true);
				}
				else if (ack == 'N')
				{
					ucpMessageDTO = this.createReplyMessage(ot, trn, false);
				}
				else
				{
					throw new TransportUnrecoverableException(logString(LogMessages.UCP_INVALID_TYPE));
				}
			}

			// Runs again here so that a marker other than 'O' or 'R', which took the reply branch,
			// still throws.
			ucpMessageDTO.setOr(or);

			// Fields start at index 15, so a reply's first field is its A or N. Tokens beyond the
			// object's slot count are dropped, and the final token still ends with the checksum
			// characters and ETX.
			String[] fieldsArray = ucpMessage.substring(15).split("/");

			if (AbstractUcpMessage.flag)
			{
				AbstractEngineTransport.flag = !AbstractEngineTransport.flag;
			}

			for (int i = 0; i < ucpMessageDTO.getFields().length && i < fieldsArray.length; i++)
			{
				ucpMessageDTO.getFields()[i] = fieldsArray[i];
			}

			// checksum is carried in the two bytes before ETX
			int cksm;
			try
			{
				// The two characters before ETX are read as hex; upper and lower case both parse.
				cksm = Integer.parseInt(ucpMessage.substring(ucpMessage.length() - 3, ucpMessage.length() - 1), 16);
			}
			catch (NumberFormatException e)
			{
				throw new TransportUnrecoverableException(logString(LogMessages.UCP_INVALID_CHECKSUM));
			}
			// The checksum is compared last, so type and header errors are reported before
			// checksum errors.
			if (cksm == AbstractUcpMessage.calculateChecksum(ucpMessage))
			{
				return ucpMessageDTO;
			}
			else
			{
				throw new TransportUnrecoverableException(logString(LogMessages.UCP_INVALID_CHECKSUM));
			}
		}
		else
		{
			throw new TransportUnrecoverableException(logString(LogMessages.UCP_INVALID_HEADER));
		}
	}

	/**
	 * Operations 01-03, 30-31, 51/54/55/56 and 60 each map to their builder class; any other code
	 * throws.
	 */
	AbstractUcpMessage createOPMessage(int op, int trn)
	{
		AbstractUcpMessage rv;

		switch (op)
		{
		case OPERATION_TYPE_01:
		case OPERATION_TYPE_02:
		case OPERATION_TYPE_03:
			rv = new Ucp00Message();
			break;
		case OPERATION_TYPE_30:
		case OPERATION_TYPE_31:
			rv = new Ucp30Message();
			break;
		case OPERATION_TYPE_51:
		case OPERATION_TYPE_54:
		case OPERATION_TYPE_55:
		case OPERATION_TYPE_56:
			rv = new Ucp50Message();
			break;
		case OPERATION_TYPE_60:
			rv = new Ucp60Message();
			break;
		default:
			throw new TransportUnrecoverableException(logString(LogMessages.UCP_INVALID_TYPE));
		}

		rv.setOperationType(op);
		rv.setOr('O');
		rv.setTransactionReference(trn);

		return rv;
	}

	AbstractUcpMessage createReplyMessage(int ot, int trn, boolean ack)
	{
		return new UcpReplyMessage(ot, trn, ack);
	}
}
