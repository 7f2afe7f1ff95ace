/*
 * Holds a SIP user name and a password kept as a char array, and can also return the password as a
 * String.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.security;

import com.mitebex.apex.TelviRoObject;

class SipUserCredentials extends TelviRoObject
{
    private String userName=null;
    private char [] password=null;

    void setUserName(String userName)
    {
        this.userName=userName;
    }

    String getUserName()
    {
        return userName;
    }

    void setPassword(char [] password)
    {
        this.password=password;
    }

    char [] getPassword()
    {
        return password;
    }

    /**
     * Returns an empty string rather than null when no password has been set.
     */
    String getPasswordAsString()
    {
        if(getPassword()==null)
            return "";
        
        return new String(getPassword());
    }
}
