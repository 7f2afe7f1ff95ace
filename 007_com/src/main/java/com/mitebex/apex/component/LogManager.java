/*
 * Contract for a logging component that is reconfigured from a Configuration or deconfigured, and
 * exposes its logger name, file suffix and level.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.model.config.Configuration;

public interface LogManager
{

    public void reconfigure(Configuration configuration);

    public void deconfigure();

    public String getLoggerName();

    public void setLoggerName(String loggerName);

    public String getLogFileSuffix();

    public void setLogFileSuffix(String logFileSuffix);

    public LogLevel getLogLevel();
}
