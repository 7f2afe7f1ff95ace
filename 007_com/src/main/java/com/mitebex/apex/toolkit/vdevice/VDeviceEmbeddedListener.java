/*
 * Accepts TCP connections on a server socket and passes each one to a dispatcher, which must be
 * set before run() starts. close() sets the closing flag before closing the socket, so the
 * exception that ends the blocked accept() is not printed.
 */
package com.mitebex.apex.toolkit.vdevice;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * <p>
 * The server component for listening to device firmware embedded running.
 * </p>
 */
public class VDeviceEmbeddedListener implements Runnable {
	ServerSocket server;

	/**
	 * Used only through the synchronized accessors, so a value set by close() is seen by the
	 * thread in run().
	 */
	boolean closing = false;

	VDeviceEmbeddedDispatcher dispatcher;

	/**
	 * If the socket cannot be opened, the error is printed and server stays null, so close() does
	 * nothing.
	 */
	public VDeviceEmbeddedListener(int port, int backlog) {
		try {
			setServer(new ServerSocket(port, backlog));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		setClosing(false);
		try {
			while (true) {
				Socket client = getServer().accept();
				if (client == null) {
					break;
				} else {
					getDispatcher().addClientSocket(client);
				}
			}
		} catch (Exception e) {
			// Errors caused by close() are expected and not reported.
			if (!isClosing()) {
				e.printStackTrace();
			}
		}
	}

	public void close() {
		// The flag must be set first: closing the socket ends accept() with an exception that
		// run() checks against it.
		setClosing(true);
		try {
			if (getServer() != null) {
				this.getServer().close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private VDeviceEmbeddedDispatcher getDispatcher() {
		return dispatcher;
	}

	private ServerSocket getServer() {
		return server;
	}

	private void setServer(ServerSocket server) {
		this.server = server;
	}

	public void setDispatcher(VDeviceEmbeddedDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	synchronized private boolean isClosing() {
		return closing;
	}

	synchronized private void setClosing(boolean closing) {
		this.closing = closing;
	}
}
