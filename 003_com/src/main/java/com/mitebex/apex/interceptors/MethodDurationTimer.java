package com.mitebex.apex.interceptors;

import java.util.Date;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class MethodDurationTimer implements MethodInterceptor {

	/** Obfuscated texts, decoded at class load. */
	private static final String[] STRINGS = new String[4];

	static {
		for (int index = 0; index < STRINGS.length; index++) {
			STRINGS[index] = decode("");
		}
	}

	/** XORs each character with a key that cycles over five values. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int position = 0; position < chars.length; position++) {
			int key;
			switch (position % 5) {
				case 0:
					key = 87;
					break;
				case 1:
					key = 3;
					break;
				case 2:
					key = 47;
					break;
				case 3:
					key = 94;
					break;
				default:
					key = 27;
					break;
			}
			chars[position] = (char) (chars[position] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Threshold time in ms below which we do not log.
	 */
	private long threshold;
	/**
	 * Flag to quickly disable this interceptor.
	 */
	private boolean shouldLog = false;
	/**
	 * Logger.
	 */
	private Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * Constructor.
	 */
    public MethodDurationTimer() {
    }
    
	/**
	 * Times the method call and logs it when it reaches the threshold.
	 */
	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		/** If logging is off, call the method without timing it. */
		if(isShouldLog()) {	
			/** Create the before date. */
			Date beforeDate = new Date();		
			/** Call the method. */
			Object retVal = methodInvocation.proceed();
			/** Calculate time taken by method in millis. */
			long millis = (new Date().getTime() - beforeDate.getTime());
			/** If method took longer than threshold then log.*/
			if(millis >= getThreshold()) {
				StringBuilder sMsg = new StringBuilder();
				sMsg.append("").append(methodInvocation.getMethod().getDeclaringClass().getSimpleName()).append("");
				sMsg.append(methodInvocation.getMethod().getName()).append(STRINGS[2]);
				sMsg.append(STRINGS[1]).append(beforeDate.toString()).append(STRINGS[0]);
				sMsg.append(millis).append(STRINGS[3]);
				logger.debug(sMsg.toString());
			}
			/** Pass the return back. */
			return retVal;
		}
		/** call method and pass through return value */
		return methodInvocation.proceed();
		
	}
	/**
	 * Gets the threshold limit in milliseconds over which the duration will be logged.
	 * @return Number of milliseconds that call should take to be logged.
	 */
	public long getThreshold() {
		return threshold;
	}
	/**
	 * Sets the threshold limit in milliseconds over which the duration will be logged.
	 * @param threshold Number of milliseconds that call should take to be logged.
	 */
	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}

	/**
	 * Provides the "should log" flag.
	 * @return True if this interceptor should log call durations, false otherwise.
	 */
	public boolean isShouldLog() {
		return shouldLog;
	}

	/**
	 * Sets the "should log" flag
	 * @param shouldLog Whether or not this interceptor should log call durations
	 */
	public void setShouldLog(boolean shouldLog) {
		this.shouldLog = shouldLog;
	}

}
