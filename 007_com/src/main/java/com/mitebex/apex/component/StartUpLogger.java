/*
 * Holds one StartUpLogger instance, created when the class loads, that supplies a log directory
 * and a file name root to AbstractStartUpLogger. The directory comes from a system property read
 * on each call, so it reflects the property's value at that time. The static redirect methods
 * forward to the inherited stream-redirect methods of that instance.
 */
package com.mitebex.apex.component;

public class StartUpLogger extends AbstractStartUpLogger 
{
    public static final String STARTUP_LOG_FILE_NAME_ROOT = "TelviRo.node";

    private static final StartUpLogger uniqueInstance;
    private static final String logDirProperty;

    /**
     * Assigns the property name before constructing the instance, so the field is set before any
     * instance exists.
     */
    static
    {
        logDirProperty = decode("");
        uniqueInstance = new StartUpLogger();
    }

    public String getLogDir()
    {
        // Returns null when the property is not set.
        return System.getProperty(logDirProperty);
    }

    public String getRootFileName()
    {
        return STARTUP_LOG_FILE_NAME_ROOT;
    }

    public static void redirectStdOutAndErrToLog()
    {
        uniqueInstance.redirectSystemStreamsToLog();
    }

    public static void redirectStdOutAndErrToLog4J()
    {
        uniqueInstance.redirectSystemStreamsToLog4J();
    }

    // Turns an obfuscated string constant back into its plain value.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 88; break;
                case 1: key = 119; break;
                case 2: key = 109; break;
                case 3: key = 78; break;
                default: key = 38; break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
