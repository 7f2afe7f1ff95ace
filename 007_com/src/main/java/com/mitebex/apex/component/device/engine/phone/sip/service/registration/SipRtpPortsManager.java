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
 * Manages the RTP ports assigned to call streams. Retrieves an unused RTP port
 * from the configured range of ports.
 * 
 */
public class SipRtpPortsManager extends TelviRoObject {
	/**
	 * Guards the map of currently used RTP ports
	 */
	private static ReentrantLock portLock = new ReentrantLock();
	private static Map<Integer, Boolean> currentRtpPorts = new HashMap<Integer, Boolean>();

	/**
	 * The start port from the RTP ports range
	 */
	private int minPort = 1026;

	/**
	 * The highest port number from the RTP ports range
	 */
	private int maxPort = 65535;
	
	/**
	 * The local address. Used to verify if a port is free.
	 */
	private InetAddress localAddress;

	/**
	 * Constructor
	 */
	SipRtpPortsManager(InetAddress localAddress, int minPort, int maxPort) {
		this.minPort = minPort;
		this.maxPort = maxPort;
		if (this.maxPort < this.minPort) {
			this.logWarn(LogMessages.RTP_INVALID_RANGE_PORTS);
		}
		this.localAddress = localAddress;
	}

	/**
	 * Retrieves one available port. The UDP RTP encapsulated audio stream is sent on this port.
	 * The RTCP signaling is sent on an UDP connection that has a port number that is one unit 
	 * greater than this. Internal port lock is used for protecting the access to the {@code currentRtpPorts} map.
	 */
	@SuppressExceptionLogging
	public int getAvailiablePort() throws TelviroMediaException {
		// try to bind and if not succeeded throw TelviroMediaException. Check
		// first
		// in the current list of used ports
		
		int port;
		int result;
		boolean found = false;
		boolean checkAll = SipSessionContext.z;
		
		port  =0;
		result =getMinPort();
		
		try {
			getPortLock().lock();
			port = getMinPort();
					
			while(port < getMaxPort()) {
				if (!getCurrentRtpPorts().containsKey(port) || checkAll) {
					// first check with socket if port is available - if someone else is using it.
					// for simplicity we check only 2 ports using each one the current context port,
					// because RTCP always connects to the RTP port + 1
					try {
						new DatagramSocket();
						//create socket for RTP
						DatagramSocket socket = new DatagramSocket(null);
						socket.bind(new InetSocketAddress(getLocalAddress(), port));
						socket.close();
	
						//create socket for RTCP - by default, the RTCP signaling 
						//is sent on an UDP connection that has a port number that is one unit 
						//greater than the one used by the RTP stream
						socket = new DatagramSocket(null);
						socket.bind(new InetSocketAddress(getLocalAddress(), port + 1));
						socket.close();
	
						// add the found port to the current list
						getCurrentRtpPorts().put(port, true);
						//RTCP
						getCurrentRtpPorts().put(port + 1, true);
						result = port;
						found = true;
						break;
					} catch (SocketException e) {
						this.logWarn(LogMessages.RTP_PORT_USED_TRY, port);
					}
				}
				
				// increment counter if the port is already used or not available
				port += 2;
			}
		} finally {
			getPortLock().unlock();
		}

		if(!found){
			throw new TelviroMediaException(this.logString(LogMessages.RTP_PORT_UNAVAILIABLE, getMinPort(), getMaxPort()));			
		}
		else{
			return result;
		}
	}

	/**
	 * Removes from the set of current ports the port as it is no longer in use
	 */
	public void removePort(int port) {
		try {
			getPortLock().lock();
			getCurrentRtpPorts().remove(port);
			//RTCP
			getCurrentRtpPorts().remove(port + 1);
		} finally {
			getPortLock().unlock();
		}
	}

	/**
	 * Accessor method for currently used ports
	 */
	private static Map<Integer, Boolean> getCurrentRtpPorts() {
		return currentRtpPorts;
	}

	/**
	 * Accessor method for port lock
	 */
	private static ReentrantLock getPortLock() {
		return portLock;
	}

	/**
	 * The highest port number from the RTP ports range
	 */
	private int getMaxPort() {
		return maxPort;
	}

	/**
	 * The start port from the RTP ports range
	 */
	private int getMinPort() {
		return minPort;
	}

	/**
	 * The local address. Used to verify if a port is free.
	 */
	private InetAddress getLocalAddress() {
		return localAddress;
	}

}
