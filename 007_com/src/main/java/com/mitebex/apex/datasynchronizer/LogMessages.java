/*
 * Message texts for failures in handling the configuration stylesheet. The texts have no
 * placeholders, so they take no arguments.
 */
package com.mitebex.apex.datasynchronizer;

/**
 * Message texts of the data synchronizer configuration handling. Calling toString on a constant
 * returns its name, not this text.
 */
public enum LogMessages
implements com.mitebex.foundation.log.LogMessages
{
     /**
      * Each constant names one failure stage: compiling the stylesheet, transforming a
      * configuration, or reading the stylesheet.
      */
     INIT_TRANSFORMER_ERROR("The configuration stylesheet could not be compiled.")
    ,TRANSFORM_ERROR("The configuration could not be transformed into a synchronizer context.")
    ,CONFIGURATION_ACCESS_ERROR("The configuration stylesheet could not be read.")
    ;

    private String logMessage;

    LogMessages(String logMessage)
    {
        this.logMessage = logMessage;
    }

    @Override
    public String getLogMessage()
    {
        return logMessage;
    }
}
