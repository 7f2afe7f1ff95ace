package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.Converter;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabetsCharSet;
import com.mitebex.apex.model.engines.providers.UcpServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Knows how to construct a single UCP transaction
 *
 */
public class UcpMessageFactory extends TelviRoObject
{
	/**
	 * Command levels compared against the provider's command level;
	 * index 1 selects a Ucp50Message, index 0 a Ucp30Message
	 */
	private static final String[] COMMAND_LEVELS =
	{
		decode(""),
		decode("")
	};

	/**
	 * Default constructor
	 */
	public UcpMessageFactory()
	{
		super();
	}

	/**
	 * Creates a UCP transaction
	 *
	 * @param notification
	 * 			  a LiveNotification that stores the message to send and pin to send to
	 * @param transactionCounter
	 * 			 a counter for the transaction reference
	 * @param messages
	 * 			  the string of the messages
	 *
	 * @return the transaction string
	 */
	public String createUcpMessage(LiveNotification notification, AtomicInteger transactionCounter, String messages)
	{
		String retMessage = "";
		try
		{
			AbstractUcpOutboundMessage aMsg = null;
			UcpServiceProvider provider = (UcpServiceProvider)notification.getDeliveryProvider();

			final String pinString =
				Converter.getInstance().convertPIN(notification.getDevicePIN().toString(), provider);

			String commandLevel = provider.getCommandLevel();
			if (StringUtility.isEmptyString(commandLevel))
			{
				commandLevel = "";
			}

			// use the default char set unless the provider is set to encoded, then GSM 7-bit
			EngineAlphabetsCharSet charSet = EngineAlphabetsCharSet.DEFAULT_CHAR_SET;
			if (provider.getEncoded() == 1)
			{
				charSet = EngineAlphabetsCharSet.GSM_7BIT_DEFAULT;
			}

			if (commandLevel.equals(COMMAND_LEVELS[1]))
			{
				aMsg = new Ucp50Message();
				aMsg.setCharSet(charSet);

				((Ucp50Message)aMsg).setSubmitMessage(pinString, provider.getOriginator());
				((Ucp50Message)aMsg).setAlphaNumericMessage(messages);
			}
			else if (commandLevel.equals(COMMAND_LEVELS[0]))
			{
				aMsg = new Ucp30Message();
				aMsg.setCharSet(charSet);

				((Ucp30Message)aMsg).setSubmitMessage(pinString, provider.getOriginator());
				((Ucp30Message)aMsg).setAlphaNumericMessage(messages);
			}
			else
			{
				aMsg = new Ucp00Message();
				aMsg.setCharSet(charSet);

				((Ucp00Message)aMsg).setSubmitMessage(pinString, provider.getOriginator());
				((Ucp00Message)aMsg).setAlphaNumericMessage(messages);
			}

			int transactionReference = transactionCounter.incrementAndGet() % 100;
			aMsg.setTransactionReference(transactionReference);

			retMessage = aMsg.toSendString();
		}
		catch (Exception ex)
		{
			throw new TransportRecoverableException(ex);
		}

		return retMessage;
	}

	/**
	 * Restores a string stored in scrambled form
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x30;
		}
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 101;
					break;
				case 1:
					mask = 105;
					break;
				case 2:
					mask = 84;
					break;
				case 3:
					mask = 97;
					break;
				default:
					mask = 48;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
