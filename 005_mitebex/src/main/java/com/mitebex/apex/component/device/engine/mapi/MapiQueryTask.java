/*
 * Fetches messages from a MAPI mail session and passes each one to the base task's
 * processOneMessage. processMessages reads the server settings from the task environment and gives
 * the transport both the engine settings and those server settings before it connects. It then
 * runs doQuery and disconnects in a finally block. doQuery gathers the fetched messages and
 * processes each one with the keys and response text from the same settings. stop disconnects
 * whatever transport the task holds.
 */
package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractEmailQueryTask;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EmailMessageData;
import com.mitebex.apex.model.engines.settings.MapiEngineSettingElement;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.Iterator;
import java.util.Vector;

final class MapiQueryTask extends AbstractEmailQueryTask
{

	/**
	 * Environment key for the MAPI server settings, built once at class load by decodeChars and
	 * then decodeString.
	 */
	private static final String SETTINGS_KEY = decodeString(decodeChars(""));

	@Override
	public EngineTransport createEngineTransport()
	{
		return new MapiQueryTransport();
	}

	@Override
	@SuppressExceptionLogging
	public void processMessages()
	{
		MapiEngineSettingElement settings = ((MapiEngineSettingElement) this.getEnvironment().get(SETTINGS_KEY));
		MapiQueryTransport queryTransport = (MapiQueryTransport) getEngineTransport();
		queryTransport.setEngineSettings(getDeviceEngine().getEngineSettings());
		queryTransport.setServer(settings);
		// Only TransportUnrecoverableException is caught and logged as a warning with the protocol
		// name; any other exception still propagates after the finally block runs.
		try
		{
			queryTransport.connect();
			doQuery(settings);
		}
		catch (TransportUnrecoverableException tue)
		{
			// cannot process the queue, report error
			logWarn(LogMessages.UNHANDLED_EXCEPTION, new Object[] { this.getDeviceEngine().getProtocol().toString(),
					tue });
		}
		finally
		{
			// Runs after success, after the logged failure and after any other exception.
			queryTransport.disconnect();
		}
	}

	private void doQuery(MapiEngineSettingElement settings)
	{
		MapiQueryTransport queryTransport = (MapiQueryTransport) getEngineTransport();
		// The transport fills this vector in place; if it stays empty, no message is processed.
		Vector<EmailMessageData> msgs = new Vector<EmailMessageData>();
		queryTransport.query(msgs);
		if (!msgs.isEmpty())
		{
			// there are some messages to process.
			// Go through them and load it.
			Iterator<EmailMessageData> ite = msgs.iterator();
			while (ite.hasNext())
			{
				EmailMessageData msg = ite.next();
				logDebug(LogMessages.MAPI_RECEVE_MESSAGE, new Object[] { msg.getSender(), msg.getReceivedTimestamp(),
						msg.getSubject(), msg.getMessage() });
				// Every message in the batch gets the same notification key, response key and
				// response message.
				processOneMessage(settings.getNotificationKey(), settings.getResponseKey(), settings
						.getResponseMessage(), msg);
			}
		}
	}

	@Override
	public void stop()
	{
		EngineTransport transport = this.getEngineTransport();
		// The null check covers a stop call on a task whose getEngineTransport() returns null.
		if (transport != null)
		{
			transport.disconnect();
		}
	}

	/**
	 * First step of decoding a stored string constant.
	 */
	private static char[] decodeChars(String s)
	{
		char[] chars = s.toCharArray();
		// Only a one-character string is changed here, XORed with 0x3d; empty and longer strings
		// pass through unchanged.
		if (chars.length == 1)
		{
			chars[0] ^= 0x3d;
		}
		return chars;
	}

	/**
	 * Second step of decoding a stored string constant.
	 */
	private static String decodeString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key cycles with the position, so index 7 gives 7 % 5 = 2 and key 96.
			switch (i % 5)
			{
				case 0:
					key = 48;
					break;
				case 1:
					key = 101;
					break;
				case 2:
					key = 96;
					break;
				case 3:
					key = 10;
					break;
				default:
					key = 61;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
