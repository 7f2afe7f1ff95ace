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
}
