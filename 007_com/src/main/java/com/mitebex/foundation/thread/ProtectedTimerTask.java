/*
 * Runs a Callable as a TimerTask, logging its start and its success or failure under a given name,
 * and never lets an exception escape run. The constructor checks and stores the name, task and
 * logger once. The private getters and setters only re-check those rules with assertions. The log
 * message texts are string constants passed through decode when the class loads.
 */
package com.mitebex.foundation.thread;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.text.MessageFormat;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class ProtectedTimerTask extends TimerTask
{
	private static final String TASK_BEGIN = decode("");
	private static final String TASK_SUCCESS = decode("");
	private static final String TASK_FAILURE = decode("");

	private static final String[] MESSAGES = { decode(""), decode(""), decode(""), decode("") };

	private Logger logger;
	private Callable<?> task;
	private String name;

	public ProtectedTimerTask(String name, Callable<?> task, Logger logger)
	{
		super();

		if (name == null)
			throw new FoundationNullArgumentException(MESSAGES[1]);

		// Trimming comes before the empty check, so a name of only spaces is rejected with
		// MESSAGES[0], and a name such as " job " is stored as "job".
		name = name.trim();

		if (name.length() == 0)
			throw new FoundationInvalidArgumentException(MESSAGES[0]);

		if (task == null)
			throw new FoundationNullArgumentException(MESSAGES[2]);

		if (logger == null)
			throw new FoundationNullArgumentException(MESSAGES[3]);

		setName(name);
		setTask(task);
		setLogger(logger);
	}

	@SuppressExceptionLogging
	@Override
	public void run()
	{
		// The outer catch covers failures of the logging calls themselves, so run never throws; an
		// exception escaping a TimerTask would end the Timer's thread and cancel its other tasks.
		try
		{
			try
			{
				getLogger().debug(MessageFormat.format(TASK_BEGIN, getName()));
				getTask().call();
				getLogger().debug(MessageFormat.format(TASK_SUCCESS, getName()));
			}
			catch (Throwable t)
			{
				// The Throwable is both a format argument and passed to the logger, so its stack
				// trace is recorded as well.
				getLogger().error(MessageFormat.format(TASK_FAILURE, getName(), t), t);
			}
		}
		catch (Throwable t)
		{
			// Logging itself failed
			t.printStackTrace(System.err);
		}
	}

	private void setName(String name)
	{
		// These checks run only when assertions are enabled; in normal runs, the constructor's
		// checks are what enforce these rules.
		assert (name != null);
		assert (name.trim().length() == name.length());
		assert (name.length() > 0);

		this.name = name;
	}

	private void setTask(Callable<?> task)
	{
		assert (task != null);

		this.task = task;
	}

	private void setLogger(Logger logger)
	{
		assert (logger != null);

		this.logger = logger;
	}

	private String getName()
	{
		assert (name != null);
		assert (name.trim().length() == name.length());
		assert (name.length() > 0);

		return this.name;
	}

	private Callable<?> getTask()
	{
		assert (task != null);

		return this.task;
	}

	private Logger getLogger()
	{
		assert (logger != null);

		return this.logger;
	}

	/**
	 * Decodes an obfuscated string literal.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();

		if (chars.length == 1)
			chars[0] ^= 0x29;

		// Each character is XORed with a key that repeats every five positions and is chosen by
		// index modulo 5; for example, index 7 gives 7 % 5 = 2 and key 70. A one-character input
		// was already XORed with 41 above, so it is XORed twice.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 94;
					break;
				case 1:
					key = 46;
					break;
				case 2:
					key = 70;
					break;
				case 3:
					key = 66;
					break;
				default:
					key = 41;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		return new String(chars).intern();
	}
}
