// Stand-in for org.apache.LoggingOutputStream, the log4j "contribs" class that was never in a
// log4j jar (no registry serves it). An OutputStream that collects the bytes written to it and
// logs each complete line to a log4j Logger at a fixed Level; used to send System.out and
// System.err to the log. Empty lines are not logged.
package org.apache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggingOutputStream extends OutputStream
{
	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	private boolean closed;

	/** set while this thread logs, so output an appender writes back here cannot loop */
	private static final ThreadLocal<Boolean> LOGGING = new ThreadLocal<Boolean>();

	public LoggingOutputStream(Logger logger, Level level)
	{
		if (logger == null || level == null)
			throw new IllegalArgumentException("logger and level are required");
		this.logger = logger;
		this.level = level;
	}

	/**
	 * A newline byte logs the collected line at once, and flush is not overridden, unlike the
	 * log4j contribs class, which logs its buffer when flushed.
	 */
	public synchronized void write(int b) throws IOException
	{
		if (closed)
			throw new IOException("The stream has been closed.");
		if (b == '\n')
			emit();
		else
			line.write(b);
	}

	public synchronized void close()
	{
		if (!closed)
		{
			emit();
			closed = true;
		}
	}

	private void emit()
	{
		String text = line.toString();
		line.reset();
		if (text.endsWith("\r"))
			text = text.substring(0, text.length() - 1);
		if (text.length() == 0 || LOGGING.get() != null)
			return;
		LOGGING.set(Boolean.TRUE);
		try
		{
			logger.log(level, text);
		}
		finally
		{
			LOGGING.remove();
		}
	}
}
