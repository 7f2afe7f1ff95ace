/*
 * Supplies the startup log's directory and root file name to AbstractStartUpLogger, and offers
 * static calls that send standard output and error to the log or to log4j through one shared
 * instance.
 */
package com.mitebex.apex.component;

public class StartUpLogger extends AbstractStartUpLogger {
	
    public static final String STARTUP_LOG_FILE_NAME_ROOT = "TelviRo.node";

	private static final String logDirProperty = decode("");

	/**
	 * Built at class load; both static redirect methods act on this one instance.
	 */
	private static final StartUpLogger uniqueInstance = new StartUpLogger();

    /**
     * See AbstractStartUpLogger
     */
    public String getLogDir() {
    	// Yields null when the property is not set.
    	return System.getProperty(logDirProperty);
    }

    /**
     * See AbstractStartUpLogger
     */	
    public String getRootFileName() {
        return STARTUP_LOG_FILE_NAME_ROOT;
    }

    /**
     * See AbstractStartUpLogger
     */	
    public static void redirectStdOutAndErrToLog() {
    	uniqueInstance.redirectSystemStreamsToLog();
    }

    /**
     * See AbstractStartUpLogger
     */	
    public static void redirectStdOutAndErrToLog4J() {
    	uniqueInstance.redirectSystemStreamsToLog4J();
    }

    /**
     * Restores a masked string constant.
     */
    private static String decode(String s) {
    	char[] chars = s.toCharArray();
    	for (int i = 0; i < chars.length; i++) {
    		int key;
    		switch (i % 5) {
    			case 0:
    				key = 42;
    				break;
    			case 1:
    				key = 114;
    				break;
    			case 2:
    				key = 26;
    				break;
    			case 3:
    				key = 78;
    				break;
    			default:
    				key = 121;
    				break;
    		}
    		// Each character is XORed with the key picked by its position mod 5, so running the
    		// routine twice returns the input.
    		chars[i] = (char) (chars[i] ^ key);
    	}
    	return new String(chars).intern();
    }

}
