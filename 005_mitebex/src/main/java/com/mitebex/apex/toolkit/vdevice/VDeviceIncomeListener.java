package com.mitebex.apex.toolkit.vdevice;

import com.mitebex.apex.TelviRoObject;

import java.net.ServerSocket;
import java.net.Socket;

// a listener to accept socket connection from the client.
public class VDeviceIncomeListener extends TelviRoObject implements Runnable
{
	private static VDeviceIncomeListener instance = null;

	// messages for the main frame, stored scrambled
	private static final String[] TEXT = {
		reveal(""),
		reveal(""),
		reveal(""),
		reveal(""),
		reveal(""),
		reveal("")
	};

	public static VDeviceIncomeListener getInstance()
    {
    	if( instance == null )
    		instance = new VDeviceIncomeListener();
    	
    	return instance;
    }

	VDeviceDispatcher dispatcher;

    ServerSocket server;
    
    boolean closing = false;
    
    private VDeviceIncomeListener()
    {
		super();
	}
    
    public void run()
    {	
    	setClosing(false);
    	
    	try
    	{
    		getDispatcher().getMainFrame().appendLine( TEXT[2] + getDispatcher().getListenPort() );
    		    		
    		while(true)
    		{
	    		Socket socket = getServer().accept();
	    		
	    		if( socket == null ) 
	    		{
	    			getDispatcher().getMainFrame().appendLine( TEXT[1] );
	    			
	    			break;
	    		}
	    			    		
	    		getDispatcher().getMainFrame().appendLine( TEXT[4] + socket.getInetAddress().getHostName() );	    		
	    		getDispatcher().addClientSocket(socket);	    		
	    	
    		}
    	}
    	catch(Exception e)
    	{
    		if( !isClosing() )
    		{
    			getDispatcher().getMainFrame().appendLine( TEXT[5] + e.toString() );
    			e.printStackTrace();
    		}
    	}

    	getDispatcher().getMainFrame().appendLine( TEXT[3] );
    }
    
    public void close()
    {
       	setClosing(true);
    	
    	try
    	{
    		if( getServer() != null )
    		{
    			getDispatcher().getMainFrame().appendLine( TEXT[0] );
    			
    			getServer().close();
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
        
    private VDeviceDispatcher getDispatcher()
    {
		return dispatcher;
	}

	private ServerSocket getServer()
	{
		return server;
	}

	public void setServer(ServerSocket server)
	{
		this.server = server;
	}

	public void setDispatcher(VDeviceDispatcher dispatcher)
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

	// undoes the xor scrambling of a stored string
	private static String reveal(String text)
	{
		char[] chars = text.toCharArray();

		if( chars.length == 1 )
			chars[0] ^= 0x61;

		for( int i = 0; i < chars.length; i++ )
		{
			int mask;
			switch( i % 5 )
			{
				case 0:
					mask = 10;
					break;
				case 1:
					mask = 39;
					break;
				case 2:
					mask = 2;
					break;
				case 3:
					mask = 80;
					break;
				default:
					mask = 97;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}

		return new String(chars).intern();
	}
}
