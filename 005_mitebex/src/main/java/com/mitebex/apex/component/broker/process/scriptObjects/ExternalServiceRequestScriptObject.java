package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

/**
 * This object represents an external service request which is to be executed by script.
 */
public interface ExternalServiceRequestScriptObject extends ScriptObject
{
    /**
     * Sends an external service request.
     * @return
     */
    ExternalServiceResponseScriptObject send();

}
