/*
 * Accepts incoming connections on a server socket bound in the constructor and passes each one to
 * the dispatcher given by setDispatcher, which must be set before run starts accepting. close sets
 * a closing flag and then closes the server socket, which makes the blocked accept throw. The flag
 * lets run end quietly in that case instead of printing the error. It is read and written through
 * synchronized accessors so close can be called from another thread while run blocks in accept.
 */
package com.mitebex.apex.toolkit.vdevice;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class VDeviceEmbeddedListener implements Runnable
{
    ServerSocket server;
    VDeviceEmbeddedDispatcher dispatcher;
    boolean closing = false;
    
    public VDeviceEmbeddedListener(int port, int backlog)
    {
        try
        {
            // If binding fails, the error is printed and server stays null; close checks for null
            // before closing.
            setServer(new ServerSocket(port, backlog));
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void run()
    {
        setClosing(false);
        while (true)
        {
            try
            {
                Socket client = getServer().accept();
                if (client == null)
                {
                    break;
                }
                
                getDispatcher().addClientSocket(client);
            }
            catch (Exception ex)
            {
                if (isClosing() == false)
                {
                    ex.printStackTrace();
                }
                
                // Any accept failure ends the loop; after close this is the normal way run
                // returns.
                break;
            }
        }
    }
    
    public void close()
    {
        setClosing(true);
        try
        {
            if (getServer() != null)
            {
                getServer().close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    private VDeviceEmbeddedDispatcher getDispatcher()
    {
        return dispatcher;
    }
    
    private ServerSocket getServer()
    {
        return server;
    }
    
    private void setServer(ServerSocket server)
    {
        this.server = server;
    }
    
    public void setDispatcher(VDeviceEmbeddedDispatcher dispatcher)
    {
        this.dispatcher = dispatcher;
    }
    
    private synchronized boolean isClosing()
    {
        return closing;
    }
    
    private synchronized void setClosing(boolean closing)
    {
        this.closing = closing;
    }
}
