/*
 * Method interceptor that times each call with wall-clock Dates when shouldLog is set. It writes a
 * debug line for calls lasting at least threshold milliseconds. Both settings come through
 * setters; shouldLog defaults to false and threshold to zero.
 */
package com.mitebex.apex.interceptors;

import java.util.Date;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class MethodDurationTimer implements MethodInterceptor {

	private long threshold;
	private boolean shouldLog = false;
	
	private Logger logger = Logger.getLogger (getClass());

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		Object methodReturn;
		
		// When disabled, no Dates are created and the call simply proceeds.
		if (isShouldLog()) {
			Date entryTime = new Date ();
			// If the target throws, the exception propagates and nothing is logged.
			methodReturn = invocation.proceed();
			Date returnTime = new Date ();
			
			long duration = returnTime.getTime() - entryTime.getTime();
			
			// A threshold of zero logs every call. The line reads, for example, "[Foo.bar] Entry:
			// <date> Duration: 12 ms."
			if (duration >= getThreshold()) {
				StringBuilder sb = new StringBuilder ();
				sb.append ("[");
				sb.append (invocation.getMethod().getDeclaringClass().getSimpleName());
				sb.append (".");
				sb.append (invocation.getMethod().getName());
				sb.append ("] ");
				
				sb.append ("Entry: ");
				sb.append (entryTime.toString());
				
				sb.append (" Duration: ");
				sb.append (duration);
				sb.append (" ms.");
				
				logger.debug(sb.toString());
			}
		} else {
			// Timing disabled: just pass the call through.
			methodReturn = invocation.proceed();
		}
		return methodReturn;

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
