/*
 * Runs the hub's client listening sockets through an injected Communicator, once both a port and a
 * start request are present, in whichever order they arrive. start records the request and, when a
 * port is known, registers a socket listener on each address of the local host name and then
 * starts the communicator. stop clears the request, stops the communicator and removes all
 * listeners, so a later start rebuilds them for the current port. The startRequested flag lets
 * listenOnPort restart an already requested server on a new port.
 */
package com.mitebex.apex.component.hub;

import com.mitebex.apex.component.hub.ape2.apjc.Communicator;
import com.mitebex.apex.component.hub.ape2.foundation.APAddress;
import com.mitebex.apex.component.node.NodeSubcomponentImpl;

import java.net.InetAddress;

public class ClientConnectionServerImpl extends NodeSubcomponentImpl implements
		ClientConnectionServer {

	private static final int UNINITIALIZED_PORT = -1;
	private static final String DEFAULT_HOST = unmask(prepare(""));
	
	
	private int port = UNINITIALIZED_PORT;
	private boolean startRequested = false;
	private Communicator communicator;

	/**
	 * Under a prior start request, this stops the communicator if it is active, which also clears
	 * the flag and the old listeners. start then sets the flag again and listens on the new port.
	 * With no request, only the port is stored.
	 */
	@Override
	public synchronized void listenOnPort(int port) {
		
		setPort(port);
		
		if(isStartRequested()) {
			if(getCommunicator().isActive()) {
				stop();
			}
			
			start();
		}
	}

	@Override
	public void start() {
		
		setStartRequested(true);
		
		// The request is kept, so a later listenOnPort call performs the actual start.
		if(getPort() == UNINITIALIZED_PORT) {
			return;
		}
		
		addSocketListeners();
		
		getCommunicator().start();
	}

	@Override
	public void stop() {

		setStartRequested(false);
		
		getCommunicator().stop();
		getCommunicator().removeAllSocketListeners();
	}
	
	private void addSocketListeners() {

		String defaultHost = getDefaultHost();
		try {
			
			InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			// Every address of the local host name gets a listener on the same port, visited from
			// last to first.
			for(int i=addresses.length-1; i>=0; i--) {
				defaultHost = addresses[i].getHostAddress();
				listen(defaultHost, getPort());
			}
		} catch (Exception e) {
			// Listeners added before a failure remain. defaultHost holds the address being tried,
			// or the default host if the lookup failed. start still starts the communicator
			// afterwards.
			logInfo(LogMessages.LISTEN_FAILED, defaultHost, port, e);
		};
	}
	
	private void listen(String host, int port) {
		
		APAddress address = createAddress(host, port);
		getCommunicator().addSocketListener(address);
		logInfo(LogMessages.LISTENING, host, port);
	}

	protected APAddress createDefaultAddress() {

		return createAddress(getDefaultHost(), getPort());
	}

	private APAddress createAddress(String host, int port) {

		return new APAddress(host, port, "");
	}

	protected String getDefaultHost() {
		return DEFAULT_HOST;
	}

	public Communicator getCommunicator() {
		return communicator;
	}

	public void setCommunicator(Communicator communicator) {
		this.communicator = communicator;
	}

	private int getPort() {
		return port;
	}

	private void setPort(int port) {
		this.port = port;
	}

	private boolean isStartRequested() {
		return startRequested;
	}

	private void setStartRequested(boolean startRequested) {
		this.startRequested = startRequested;
	}

	// Single-character constants carry an extra mask on their only character.
	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		if(chars.length == 1) {
			chars[0] ^= 0xd;
		}
		return chars;
	}

	// Removes the rotating XOR mask from a stored constant.
	private static String unmask(char[] chars) {
		for(int i = 0; i < chars.length; i++) {
			int mask;
			// Position i uses the case for i % 5, so the pattern repeats every five characters;
			// for example, index 7 takes the case 2 value.
			switch(i % 5) {
				case 0:
					mask = 39;
					break;
				case 1:
					mask = 102;
					break;
				case 2:
					mask = 98;
					break;
				case 3:
					mask = 97;
					break;
				default:
					mask = 13;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
