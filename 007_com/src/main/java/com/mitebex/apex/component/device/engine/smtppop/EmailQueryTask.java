/*
 * Reads messages from one configured mail server and passes each one to processOneMessage,
 * together with that server's notification key, response key and response message. processMessages
 * looks up the server in the task environment, gives it and the engine settings to an
 * EmailQueryTransport, connects, queries, and always tries to disconnect afterwards. Messaging and
 * I/O failures are logged through the ExceptionLogging aspect and rethrown as
 * TransportUnrecoverableException. The static initializer unmasks three strings and builds the
 * join point that the logging calls use.
 */
package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.device.engine.AbstractEmailQueryTask;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EmailMessageData;
import com.mitebex.apex.model.engines.settings.EmailEngineSettingElement;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.MessagingException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * A class for querying Email accounts.
 *
 */
final class EmailQueryTask extends AbstractEmailQueryTask
{
	/**
	 * Filled by the static initializer. Index 0 is the environment key for the server, index 1 is
	 * the first Factory argument, and index 2 is a class name loaded with Class.forName.
	 */
	private static final String[] strings;
	/**
	 * Passed with each exception to the aspect's advice in the catch blocks.
	 */
	private static final JoinPoint.EnclosingStaticPart joinPoint;

	/**
	 * Each task gets its own EmailQueryTransport. processMessages and doQuery cast
	 * getEngineTransport() back to this type.
	 */
	public EngineTransport createEngineTransport()
	{
		return new EmailQueryTransport();
	}

	/**
	 * Exceptions in this method are logged by calling the aspect advice directly in each catch
	 * block, before they are wrapped.
	 */
	@SuppressExceptionLogging
	public void processMessages()
	{
		final EmailEngineSettingElement server =
			(EmailEngineSettingElement) getEnvironment().get(strings[0]);
		final EmailQueryTransport emailTransport =
			(EmailQueryTransport) getEngineTransport();
		// Engine settings and server are set on the transport before connect() is called.
		emailTransport.setEngineSettings(getDeviceEngine().getEngineSettings());
		emailTransport.setServer(server);
		// connect() sits outside the try, so a connect failure skips the finally-disconnect and
		// propagates unwrapped.
		emailTransport.connect();
		try
		{
			doQuery(server);
		}
		catch (MessagingException t)
		{
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(t,joinPoint);
			// Checked mail and I/O errors are wrapped, so callers see one failure type.
			throw new TransportUnrecoverableException(t);
		}
		catch (IOException t)
		{
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(t,joinPoint);
			throw new TransportUnrecoverableException(t);
		}
		finally
		{
			// Disconnect errors are logged and swallowed, so they cannot replace an exception
			// already thrown from the try block.
			try
			{
				if (emailTransport != null)
				{
					emailTransport.disconnect();
				}
			}
			catch (Exception e)
			{
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e,joinPoint);
			}
		}
	}

	private void doQuery(final EmailEngineSettingElement server)
		throws MessagingException, IOException
	{
		final EmailQueryTransport emailTransport = (EmailQueryTransport) getEngineTransport();
		// read fills the vector. An empty result processes no messages.
		final Vector results = new Vector();
		emailTransport.read(results);
		if (results != null && !results.isEmpty())
		{
			for (final Iterator vals = results.iterator(); vals.hasNext();)
			{
				final EmailMessageData next = (EmailMessageData) vals.next();
				processOneMessage(
					server.getNotificationKey(),
					server.getResponseKey(),
					server.getResponseMessage(),
					next);
			}
		}
	}

	/**
	 * Disconnects whatever transport the task holds and does nothing when there is none.
	 */
	public void stop()
	{
		final EngineTransport transport = getEngineTransport();
		if (transport != null)
		{
			transport.disconnect();
		}
	}

	/**
	 * The loop fills three slots in order. With i = -1 the default case stores slot 0 and moves to
	 * j = 1, i = 0. Case 0 stores slot 1 and moves to j = 2, i = 1. Case 1 stores slot 2 and
	 * leaves the loop.
	 */
	static
	{
		try
		{
			String str = "";
			int i = -1;
			final String[] strs = new String[3];
			int j = 0;
			decoding:
			for (;;)
			{
				str = decode(toChars(str));
				switch (i)
				{
					case 0 :
					{
						strs[j] = str;
						j = 2;
						str = "";
						i = 1;
						break;
					}
					case 1 :
					{
						strs[j] = str;
						break decoding;
					}
					default :
					{
						strs[j] = str;
						j = 1;
						str = "";
						i = 0;
						break;
					}
				}
			}
			strings = strs;
			final Factory fac = new Factory(strings[1],
				Class.forName(strings[2]));
			joinPoint = fac.makeESJP(decode(toChars("")),
				fac.makeMethodSig("",
					decode(toChars("")),
					strings[2],
					"",
					"",
					"",
					decode(toChars(""))),
				50);
		}
		catch (Throwable throwable)
		{
			// Any failure, including a class that cannot be found, is rethrown unchecked, so class
			// initialization fails.
			throw rethrow(throwable);
		}
	}

    /** first unmasking step: single-character strings get their only character flipped
     */
    private static char[] toChars(final String string)
    {
        // Strings of two or more characters pass through unchanged. A single character is XORed
        // with 80 before decode runs.
        final char[] value = string.toCharArray();
        if (value.length >= 2)
        {
            return value;
        }
        while (value.length == 0)
        {
            // an empty string is never let through
        }
        value[0] ^= 80;
        return value;
    }

    private static String decode(final char[] value)
    {
        // XORs the array in place with five keys that cycle by position. For example, index 6 uses
        // 6 % 5 = 1, which gives 57.
        int i = 0;
        do
        {
            switch (i % 5)
            {
                case 0 :
                    value[i] ^= 68;
                    break;
                case 1 :
                    value[i] ^= 57;
                    break;
                case 2 :
                    value[i] ^= 6;
                    break;
                case 3 :
                    value[i] ^= 24;
                    break;
                default :
                    value[i] ^= 80;
                    break;
            }
            i++;
        }
        while (i < value.length);
        return new String(value).intern();
    }

    /** rethrows any throwable without declaring it
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T
    {
        // T is inferred as an unchecked type at the call site, so checked throwables escape
        // without being declared. The return type lets callers write throw rethrow(e).
        throw (T) e;
    }

}
