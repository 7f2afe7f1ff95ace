/*
 * Contract to start, stop and query a communicator, shut down one client by ID, and add or clear
 * socket listeners.
 */
package com.mitebex.apex.component.hub.ape2.apjc;

import com.mitebex.apex.component.hub.ape2.foundation.APAddress;

public interface Communicator
{
    public void start();
    public void stop();
    public boolean isActive();
    public void shutdownClient(String clientID);
    public void addSocketListener(APAddress socketAddress);
    public void removeAllSocketListeners();
}
