/*
 * A StringWriter that sends its collected text to a named log4j logger, at a fixed level, when it
 * is flushed.
 */
package com.mitebex.foundation.log;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogWriter extends StringWriter {
	public LogWriter(String loggerName, Level level) {
		super();

		this.setLogger(Logger.getLogger(loggerName));
		this.setLevel(level);
	}

	public void flush() {
		// The buffer is never cleared, so each flush logs everything written since construction,
		// including text already logged.
		this.getLogger().log(this.getLevel(), this.getBuffer().toString());
	}

	private Logger getLogger() {
		return this.logger;
	}

	private void setLogger(Logger logger) {
		this.logger = logger;
	}

	private Level getLevel() {
		return this.level;
	}

	private void setLevel(Level level) {
		this.level = level;
	}

	private Logger logger;
	private Level level;
}
