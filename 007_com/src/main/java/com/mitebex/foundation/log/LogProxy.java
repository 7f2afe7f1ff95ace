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
}
