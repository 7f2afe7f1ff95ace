/*
 * Hands out UCP TCP connections: either one shared connection kept open between calls, or a
 * separate connection opened for each call. Callers pair connect with close(connection). For the
 * shared connection, close only releases it by clearing checkedOut and waking threads blocked in
 * connect; any other connection is closed outright. close() tears down the shared connection and
 * releases waiters. Each public method synchronizes on the manager, which is also the monitor used
 * by wait and notifyAll.
 */
package com.mitebex.apex.component.device.engine.ucp.sucp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.model.engines.settings.UcpSocketEngineSetting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import socks.SocksException;

public class UcpSocketConnectionManager extends TelviRoObject {

	/**
	 * Used in milliseconds, so 120000 is two minutes, both as the socket read timeout and as the
	 * connect timeout.
	 */
	private static final int DEFAULT_TIMEOUT = 120000; 
	/**
	 * Each wait for the shared connection lasts at most 10 seconds before checkedOut is checked
	 * again.
	 */
	private static final int DEFAULT_WAIT_TIMEOUT = 10000; 
	
	private boolean checkedOut;

	public synchronized ClientSocketConnection connect(UcpSocketEngineSetting settings, UcpSocketDeviceEngine deviceEngine, String host, int port) throws SocksException, UnknownHostException, IOException, InterruptedException {

		ClientSocketConnection connection = getSocketConnection();
		
		// Cleared on the next connect, so only the call that opened the shared connection sees
		// newConnection as true.
		if (connection != null && connection.newConnection) {
			connection.newConnection = false;
		}
		
		if (deviceEngine.isKeepConnection()) {
			// A shared connection that was never opened, has been closed or is not connected is
			// replaced by a new one, which is stored for reuse.
			if (connection == null || connection.socket == null || connection.socket.isClosed() || !connection.socket.isConnected()) {			
				// open a new connection
				connection = createNewConnection(settings, deviceEngine, host, port);
				setSocketConnection(connection);
				checkedOut = true;
				return connection;
			} 
			if (host.equals(deviceEngine.getServerAddress()) && port == deviceEngine.getServerPort()) {
				// wait releases this monitor so that close can clear checkedOut; the loop checks
				// again after every wakeup or timeout and logs a warning each round.
				while (checkedOut) {
					logWarn(LogMessages.UCP_SOCKET_IS_USED);
					wait(DEFAULT_WAIT_TIMEOUT);
				}
			} else {
				// A target other than the engine's own server gets its own connection, which is
				// not stored.
				connection = createNewConnection(settings, deviceEngine, host, port);
			}
		} else {
			connection = createNewConnection(settings, deviceEngine, host, port);

		}
		
		checkedOut = true;
		
		return connection;
	}

	public synchronized void close(ClientSocketConnection connection) {		
		// Only the stored shared connection stays open here; a null argument falls into the else
		// branch, where nothing is closed.
		if (connection == getSocketConnection() && connection != null) {
			checkedOut = false;
			notifyAll();
		} else {
			try {
				if (connection != null) {
					if (connection.clientInput != null) {
						connection.clientInput.close();
					}
					if (connection.clientOutput != null) {
						connection.clientOutput.close();
					}
					if (connection.socket != null) {
						connection.socket.close();
					}
				}
			} 
			catch (Exception ex) {
				logWarn(LogMessages.UCP_DISCONNECT_FAILED);
			}
		}
	}
	
	public synchronized void close() {
        ClientSocketConnection connection = getSocketConnection();
		try {
			if (connection != null) {
				if (connection.clientInput != null) {
					connection.clientInput.close();
				}
				if (connection.clientOutput != null) {
					connection.clientOutput.close();
				}
				if (connection.socket != null) {
					connection.socket.close();
				}
				// Clearing the reference makes the next connect open a fresh shared connection.
				setSocketConnection(null);
			}
		} 
		catch (Exception ex) {
			logWarn(LogMessages.UCP_DISCONNECT_FAILED);
		}
		checkedOut = false;
		notifyAll();
	}
	

	/**
	 * Uses the proxy socket factory when the settings name a proxy, otherwise a plain socket.
	 * connect blocks up to DEFAULT_TIMEOUT, and any I/O failure goes back to the caller.
	 */
	private ClientSocketConnection createNewConnection(UcpSocketEngineSetting settings, UcpSocketDeviceEngine deviceEngine, String host, int port) throws SocksException, UnknownHostException, IOException {
		ClientSocketConnection connection = new ClientSocketConnection();
		
		if (settings.hasProxy()) {
				connection.socket = deviceEngine.getProxyConfiguration().createProxySocketFactory(settings.getProxyAddress(), settings.getProxyPort(),
											settings.getProxyLoginID(), settings.getProxyPassword(),
											settings.isResolveAddrLocally()).createSocket();
		}
		else {
			connection.socket = new Socket();
		}
		connection.socket.setSoTimeout(DEFAULT_TIMEOUT);
		connection.socket.connect(new InetSocketAddress(host, port), DEFAULT_TIMEOUT);
		connection.clientInput = new BufferedReader(new InputStreamReader(connection.socket.getInputStream()));
		connection.clientOutput = new PrintStream(connection.socket.getOutputStream());
		connection.newConnection = true;
		return connection;
	}
	
	private ClientSocketConnection getSocketConnection() {
		return socketConnection;
	}

	private void setSocketConnection(ClientSocketConnection socketConnection) {
		this.socketConnection = socketConnection;
	}

	private ClientSocketConnection socketConnection;

	class ClientSocketConnection {
		Socket socket;
		BufferedReader clientInput;
		PrintStream clientOutput;
		boolean newConnection;
	}
}
