package com.mitebex.apex.component.broker.process.scriptObjects;

/**
 * This object represents the response to an external service request: the response values are
 * held as its variables.
 */
public interface ExternalServiceResponseScriptObject extends TelviRoScriptObject
{
}
