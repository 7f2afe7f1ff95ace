package com.mitebex.apex.component.hub;

import com.mitebex.apex.component.hub.ape2.apjc.Communicator;
import com.mitebex.apex.component.hub.ape2.foundation.APAddress;
import com.mitebex.apex.component.node.NodeSubcomponentImpl;

import java.net.InetAddress;

/**
 * An implementation of {@link ClientConnectionServer}.
 * 
 */
public class ClientConnectionServerImpl extends NodeSubcomponentImpl implements ClientConnectionServer {
	
	private static final String DEFAULT_HOST = "";
	private static final int UNINITIALIZED_PORT = -1;

	private int port = UNINITIALIZED_PORT;
	private boolean startRequested = false;
	private Communicator communicator;

	/**
	 * @see com.mitebex.apex.component.hub.ClientConnectionServer#listenOnPort(int)
	 */
	@Override
	public synchronized void listenOnPort(int port) {
		setPort(port);
		if (isStartRequested()) {
			if (getCommunicator().isActive()) {
				stop();
			}
			start();
		}
	}

	/**
	 * @see com.mitebex.apex.component.hub.ClientConnectionServer#start()
	 */
	@Override
	public void start() {
		setStartRequested(true);
		if (getPort() == UNINITIALIZED_PORT) {
			return;
		}
		addSocketListeners();
		getCommunicator().start();
	}
	
	/**
	 * Stops the communicator and removes all of its socket listeners.
	 */
	@Override
	public void stop(){
		setStartRequested(false);
		getCommunicator().stop();
		getCommunicator().removeAllSocketListeners();
	}
	
	/**
	 * Add socket listeners for each of the host's IP addresses.
	 */
	private void addSocketListeners(){

		String hostAddr = getDefaultHost();
		try {
			InetAddress addrs[] = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for (int i = addrs.length -1; i >= 0; i --){
				hostAddr = addrs[i].getHostAddress();
				listen(hostAddr, getPort());
			}
		} catch (Exception ex) {
			logInfo(LogMessages.LISTEN_FAILED, hostAddr, port, ex );
		}
	}
	
	/**
	 * Convenience method to create address, add it to the communicator, log it.
	 * @param hostAddress The host address on which to listen.
	 * @param port The port number on which to listen.
	 */
	private void listen(String hostAddress, int port){
		APAddress addr = createAddress(hostAddress, port);
		getCommunicator().addSocketListener(addr);
		logInfo(LogMessages.LISTENING, hostAddress, port);
	}
	
	/**
	 * Creates an address for the default host and the requested port.
	 * @return <code>APAddress</code>
	 */
	protected APAddress createDefaultAddress() {
		return createAddress(getDefaultHost(), getPort());
	}

	/**
	 * Creates an address.
	 * @param host  The host name for the address.
	 * @param port  The port number for the address.
	 * @return <code>APAddress</code>
	 */
	private APAddress createAddress(String host, int port) {
		APAddress address = new APAddress(host, port, "");
		return address;
	}
	

	/**
	 * Used when no host is specified for the address of the server.
	 * @return <code>String</code> The name of the default host for this server.
	 */
	protected String getDefaultHost() {
		return ClientConnectionServerImpl.DEFAULT_HOST;
	}
	
	/**
	 * Gets the Communicator.
	 * @return <code>Communicator</code>
	 */
	public Communicator getCommunicator() {
		return communicator;
	}
	
	/**
	 * Sets the Communicator.
	 * @param communicator  The Communicator implementation.
	 */
	public void setCommunicator(Communicator communicator) {
		this.communicator = communicator;
	}
	
	/**
	 * The port on which the server was requested to listen.
	 * @return <code>int</code> The port number.
	 */
	private int getPort() {
		return port;
	}

	/**
	 * Sets the port on which to listen.
	 * @param port  The port number.
	 */
	private void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * @return <code>boolean</code> Whether the start of this server was requested by client.
	 */
	private boolean isStartRequested() {
		return startRequested;
	}

	/**
	 * @param startRequested  <code>boolean</code> whether our start has been requested.
	 */
	private void setStartRequested(boolean startRequested) {
		this.startRequested = startRequested;
	}
	
}
