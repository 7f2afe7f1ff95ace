package com.mitebex.apex.datasynchronizer;

import com.mitebex.apex.datasynchronizer.exceptions.TelviRoCannotApplyXSLTException;

import org.springframework.context.ApplicationContext;

/**
 * Turns a synchronizer configuration into the Spring context that holds the synchronizer.
 */
public interface ConfigurationParsingService
{
    /**
     * Applies the configuration stylesheet to the configuration XML.
     *
     * @return the Spring bean definitions the stylesheet produced
     */
    public String transform(String configuration) throws TelviRoCannotApplyXSLTException;

    /**
     * Builds and refreshes a Spring context from bean definitions.
     */
    public ApplicationContext getContext(String in);
}
