package com.mitebex.foundation.log;

import com.mitebex.foundation.FoundationObject;

import org.apache.log4j.Logger;

public class LogProxy extends FoundationObject {
	public LogProxy(Class loggedClass) {
		this.setLogger(Logger.getLogger(loggedClass));
	}

	public boolean isDebugEnabled() {
		return this.isDebugLoggingEnabled();
	}

	/** Returns the log message filled with the arguments (same as logString). */
	public String format(LogMessages logMessage, Object... args) {
		return this.logString(logMessage, args);
	}

	public void info(LogMessages logMessage, Object... args) {
		this.logInfo(logMessage, args);
	}

	public void warn(LogMessages logMessage, Object... args) {
		this.logWarn(logMessage, args);
	}

	public void error(LogMessages logMessage, Object... args) {
		this.logError(logMessage, args);
	}

	public void error(String message, Throwable throwable) {
		this.getLogger().error(message, throwable);
	}

	public void error(Throwable throwable) {
		this.getLogger().error(String.valueOf(throwable), throwable);
	}
}
