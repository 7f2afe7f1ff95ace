/*
 * A bean for one external conference bridge, owned by a company. Its uuid comes from
 * AbstractModelWithUuid, and every field here is set through its setter without checks.
 */
package com.quabelor.reb.client.conference;

import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 * A conference bridge outside the system that scenarios of a company can send recipients to: its
 * name (unique in the company), the number to dial and the access code.
 */
public class ExternalConference extends AbstractModelWithUuid
{
    private static final long serialVersionUID = -5281813431047425212L;

    /**
     * A primitive, so it reads 0 until it is set.
     */
    private long companyId;
    private String name;
    /**
     * Held as a string, so the number is kept exactly as it was entered.
     */
    private String bridgeNumber;
    private String accessCode;

    public ExternalConference()
    {
        // GWT Serialization
    }

    public long getCompanyId()
    {
        return companyId;
    }

    public void setCompanyId(long companyId)
    {
        this.companyId = companyId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getBridgeNumber()
    {
        return bridgeNumber;
    }

    public void setBridgeNumber(String bridgeNumber)
    {
        this.bridgeNumber = bridgeNumber;
    }

    public String getAccessCode()
    {
        return accessCode;
    }

    public void setAccessCode(String accessCode)
    {
        this.accessCode = accessCode;
    }
}
