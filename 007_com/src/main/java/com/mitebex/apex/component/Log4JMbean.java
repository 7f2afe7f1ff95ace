package com.mitebex.apex.component;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This is a MBean so it can be called through JMX, but you should try to
 * use standard Log4j calls.
 *
 */
public class Log4JMbean  {

    /**
     * @param loggerName : Name of the logger to update, such as
     * com.mitebex.apex.component.Log4JMbean
     * @param logLevel : {@link Level} represented as a String
     */
    public void setLogger(String loggerName, String logLevel) {
        Logger logger = LogManager.getLogger(loggerName);
        logger.setLevel(Level.toLevel(logLevel));
    }

}
