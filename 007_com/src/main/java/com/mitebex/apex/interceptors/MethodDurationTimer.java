/*
 * Method interceptor that, when logging is on, times each intercepted call in wall-clock
 * milliseconds and writes a debug entry for calls whose duration reaches the threshold. Both
 * settings are plain bean properties; with shouldLog false the call just proceeds, untimed.
 */
package com.mitebex.apex.interceptors;

import java.util.Date;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class MethodDurationTimer implements MethodInterceptor {
	private static final String[] LOG_MESSAGE_PARTS = new String[] { "", "", "", "" };

	private boolean shouldLog = false;
	private long threshold;
	private Logger logger = Logger.getLogger(getClass());

	public Object invoke(MethodInvocation methodInvoke) throws Throwable {
		if (isShouldLog()) {
			StringBuilder logMessage = null;
			Date startTime = new Date();
			// An exception from proceed propagates unchanged, so a failing call is never timed or
			// logged.
			Object result = methodInvoke.proceed();
			long diff = (new Date().getTime() - startTime.getTime());
			// Threshold defaults to 0, so with logging on every completed call is logged; with
			// threshold 500, a 620 ms call logs 620 and a 480 ms call logs nothing.
			if (diff >= getThreshold()) {
				logMessage = new StringBuilder();
				logMessage.append("");
				logMessage.append(methodInvoke.getMethod()
						.getDeclaringClass().getSimpleName());
				logMessage.append("");
				logMessage.append(methodInvoke.getMethod().getName());
				logMessage.append(LOG_MESSAGE_PARTS[2]);
				logMessage.append(LOG_MESSAGE_PARTS[3]);
				logMessage.append(startTime.toString());
				logMessage.append(LOG_MESSAGE_PARTS[1]);
				logMessage.append(diff);
				logMessage.append(LOG_MESSAGE_PARTS[0]);
				logger.debug(logMessage.toString());
			}
			return result;
		} else
			return methodInvoke.proceed();
	}

	public long getThreshold() {
		return threshold;
	}

	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}

	public boolean isShouldLog() {
		return shouldLog;
	}

	public void setShouldLog(boolean shouldLog) {
		this.shouldLog = shouldLog;
	}
}
