/*
 * Holds the raw text that an outside service returned for an external property set request. The
 * answer is keyed by the request's uuid and tied to its set by the set's id, and its creation time
 * is stamped when the object is built.
 */
package com.quabelor.reb.client.properties;

import java.io.Serializable;
import java.util.Date;

/**
 * An answer of an outside service to an external property set request, kept under the request's
 * uuid until it is purged (by its creation time).
 */
public class ExternalPropertySetResponse implements Serializable
{
    private static final long serialVersionUID = 7604101582937617950L;

    private String uuid;
    private long externalPropertySetId;
    private String response;
    /**
     * Set to the current time when the object is constructed; setWhenCreated replaces it, for
     * example with a stored value.
     */
    private Date whenCreated = new Date();

    public ExternalPropertySetResponse()
    {
        // GWT Serialization
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public long getExternalPropertySetId()
    {
        return externalPropertySetId;
    }

    public void setExternalPropertySetId(long externalPropertySetId)
    {
        this.externalPropertySetId = externalPropertySetId;
    }

    public String getResponse()
    {
        return response;
    }

    public void setResponse(String response)
    {
        this.response = response;
    }

    public Date getWhenCreated()
    {
        return whenCreated;
    }

    public void setWhenCreated(Date whenCreated)
    {
        this.whenCreated = whenCreated;
    }
}
