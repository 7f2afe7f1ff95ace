/*
 * A serializable bean that carries sub-account credentials and the organization's host name
 * prefix. All fields are null until set.
 */
package com.quabelor.reb.client.admin;

import java.io.Serializable;

/**
 * The telephony sub-account of a trial registration: its id (sid), token and the host name prefix
 * of the organization it belongs to.
 */
public class SubAccountInfoDTO implements Serializable
{
    private static final long serialVersionUID = 4937306474426001387L;

    private String sid;
    private String token;
    private String hostNamePrefix;

    /**
     * The public no-argument constructor lets the bean be created empty and filled through its
     * setters.
     */
    public SubAccountInfoDTO()
    {
    }

    public String getSid()
    {
        return sid;
    }

    public void setSid(String sid)
    {
        this.sid = sid;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getHostNamePrefix()
    {
        return hostNamePrefix;
    }

    public void setHostNamePrefix(String hostNamePrefix)
    {
        this.hostNamePrefix = hostNamePrefix;
    }
}
