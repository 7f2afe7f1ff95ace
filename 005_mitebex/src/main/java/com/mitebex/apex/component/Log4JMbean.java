/*
 * Sets a named logger's log4j level at run time.
 */
package com.mitebex.apex.component;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

public class Log4JMbean {
    public void setLogger(String packageName, String level) {
        // Level.toLevel turns an unrecognized level name into DEBUG.
        LogManager.getLogger(packageName).setLevel(Level.toLevel(level));
    }
}
