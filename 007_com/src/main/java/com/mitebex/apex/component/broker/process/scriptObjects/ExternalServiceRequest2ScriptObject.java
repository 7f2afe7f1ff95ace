/*
 * Script object for calling an external service. The setters name the service and its provider,
 * and send routes the request. Response values are set one key at a time, and clearResponse resets
 * what has been collected.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

/**
 * This object represents an external service request which is to be executed by script; the
 * response is collected in response variables and read with getResponse.
 */
public interface ExternalServiceRequest2ScriptObject extends TelviRoScriptObject
{
    /**
     * Routes the request to the service provider.
     */
    void send();

    /**
     * @return the response collected so far
     */
    ExternalServiceResponseScriptObject getResponse();

    void setResponseVariable(String key, String value);

    void clearResponse();

    void setServiceName(String serviceName);

    void setServiceProvider(String serviceProvider);
}
