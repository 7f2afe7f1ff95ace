/*
 * Hands out pairs of adjacent local UDP ports for RTP and takes them back. getAvailiablePort walks
 * the configured range in steps of two, test-binds each free candidate and its successor on the
 * local address, and records both in a map; removePort frees a pair again. The map and its lock
 * are static, so every instance shares one record of ports in use, whatever range or address it
 * was built with.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.registration;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class that manages ports for SIP RTP
 * Leveraging static method so we're only synchronizing on one map
 *
 */
public class SipRtpPortsManager extends TelviRoObject
{

	private static ReentrantLock portLock;
	private int minPort = 1026;
	private int maxPort = 65535;
	private InetAddress localAddress;
	/**
	 * Keys are ports handed out and not yet removed; only the presence of a key is read, never its
	 * value.
	 */
	private static Map <Integer, Boolean> currentRtpPorts;
	
	/**
	 * Init
	 * @param localAddress Local address to bind RTP ports on
	 * @param minPort Min port for RTP (default 1026)
	 * @param maxPort Max port for RTP (default 65535)
	 */
	SipRtpPortsManager(InetAddress localAddress, int minPort, int maxPort) {
		this.minPort = minPort;
		this.maxPort = maxPort;
		
		// A reversed range is only logged; the scan loop then never runs, so every
		// getAvailiablePort call throws.
		if (this.maxPort < this.minPort)
		{
			logWarn(LogMessages.RTP_INVALID_RANGE_PORTS);
		}
		
		this.localAddress = localAddress;
	}
	
	@SuppressExceptionLogging
	public int getAvailiablePort() throws TelviroMediaException {
		boolean found = false;
		int port = getMinPort();
		try {
			getPortLock().lock();
			// Candidates keep the parity of minPort, and i stays below maxPort so i + 1 never
			// passes it; for 1026 to 1030 the pairs tried are 1026/1027 and 1028/1029.
			for (int i = getMinPort(); i < getMaxPort(); i+=2) {
				
				if (!getCurrentRtpPorts().containsKey(i)) {
					
	                try {
	                	
	                	DatagramSocket candidateSocket = new DatagramSocket();
	                	candidateSocket.close();
	                    	                   
		    			// Each port is bound and released at once, so this only tests that the
		    			// port is free now; nothing holds it afterwards.
		    			candidateSocket = new DatagramSocket(null);
		    			candidateSocket.bind(new InetSocketAddress(getLocalAddress(), i));		    			
		                candidateSocket.close();
		                
		    			candidateSocket = new DatagramSocket(null);
		    			candidateSocket.bind(new InetSocketAddress(getLocalAddress(), (i + 1)));		    			
		                candidateSocket.close();
		                
		                // Both ports are recorded only after both binds succeed; a SocketException
		                // leaves the map untouched and moves to the next pair.
		                getCurrentRtpPorts().put(i, true);
	                    getCurrentRtpPorts().put(i+1, true);
	
	                    // Found valid data port, already marked in map
	                    port = i;
	                    found = true;
	                    break;
	                }
	                catch (SocketException e)
	                {
	                    // Don't put port in map if been used
	                    logWarn(LogMessages.RTP_PORT_USED_TRY, i);
	                    logDebug(LogMessages.RTP_PORT_USED_TRY_DEBUG, i, e
	                            .getMessage());
	                }
				}
            }
		
		}
		finally {
			getPortLock().unlock();
		}
		
		if (found == false) {
			throw new TelviroMediaException(logString(LogMessages.RTP_PORT_UNAVAILIABLE,
                    getMinPort(), getMaxPort()));
		}
		
		return port;
	}
	
	/**
	 * Expects the first port of a pair as returned by getAvailiablePort, since port + 1 is removed
	 * with it.
	 */
	public void removePort(int port) {
		try
		{
			getPortLock().lock();
			getCurrentRtpPorts().remove(port);
            getCurrentRtpPorts().remove(port + 1);
		}
		finally {
			getPortLock().unlock();
		}
	}

	private static Map<Integer, Boolean> getCurrentRtpPorts()
	{
		return currentRtpPorts;
	}

	private static ReentrantLock getPortLock()
	{
		return portLock;
	}
	
	static {
		portLock = new ReentrantLock();
		currentRtpPorts = new HashMap<Integer, Boolean>();
	}

	private int getMaxPort()
	{
		return maxPort;
	}

	private int getMinPort()
	{
		return minPort;
	}

	private InetAddress getLocalAddress()
	{
		return localAddress;
	}
	
}
