/*
 * Answers every credential request from java.net with the stored user name and password;
 * setAuthentication replaces both, and later requests use the new pair.
 */
package com.mitebex.apex.component.device.engine.misc;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class DeviceEngineProxyAuthenticator extends Authenticator {
    private String password = null;
    private String userName = null;
    
    public DeviceEngineProxyAuthenticator(String username, String passwordIn)
    {
        this.setAuthentication(username, passwordIn);
    }
    
    @Override
    protected PasswordAuthentication getPasswordAuthentication() 
    {
          // The password must be non-null when this runs because toCharArray is called on it, and
          // each request gets a new char array.
          return new PasswordAuthentication(this.getUserName(),this.getPassword().toCharArray());
    }
    
    /*
     * Clears any previous and sets the authentication details with new
     * user name and password
     */
    public void setAuthentication(String username, String passwordIn)
    {
        this.userName = username;
        this.password = passwordIn;
    }

    private String getPassword()
    {
        return password;
    }

    private String getUserName()
    {
        return userName;
    }
}
