package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.model.engines.settings.VDeviceEngineSetting;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Connection transport implementation for the
 * {@link VDeviceEngine}.
 */
@SuppressWarnings("serial")
public class VDeviceConnectionTransport extends AbstractVDeviceTransport {

	private ServerSocket server;

	private VDeviceEngineSetting serverSettings;

	private boolean shutdown = false;

	/* (non-Javadoc)
	 * @see com.mitebex.apex.component.device.engine.vdevice.AbstractVDeviceTransport#connect()
	 */
	@Override
	public void connect() {
		int recvPort = getServerSettings().getReceivePort();
		try {
			setShutdown(false);
			setServer(new ServerSocket(recvPort));
		} catch (IOException e) {
			getDeviceEngine().sendMisconfigurationEvent(
					logString(LogMessages.VD_LISTEN_FAILED, recvPort));
			throw new TransportUnrecoverableException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.component.device.engine.vdevice.AbstractVDeviceTransport#disconnect()
	 */
	@Override
	public synchronized void disconnect() {
		setShutdown(true);
		if (getServer() != null) {
			try {
				getServer().close();
			} catch (IOException e) {
				throw new TransportUnrecoverableException(e);
			}
		}
	}

	/**
	 * Waits for the next incoming connection.
	 *
	 * @return  The accepted socket, or null if the server socket was
	 *          closed by a shutdown.
	 */
	@SuppressExceptionLogging
	public Socket acceptConnection() throws IOException {
		Socket conn = null;
		try {
			conn = server.accept();
		} catch (SocketException se) {
			if (!isShutdown()) {
				logError(LogMessages.UNHANDLED_EXCEPTION, this
						.getClass().getName(), se);
				throw new RuntimeException(se);
			}
		}
		return conn;
	}

	/**
	 * @return  Provides the server socket.
	 */
	private ServerSocket getServer() {
		return server;
	}

	/**
	 * @param server  Assigns the server socket.
	 */
	private void setServer(ServerSocket server) {
		this.server = server;
	}

	protected VDeviceEngineSetting getServerSettings() {
		return serverSettings;
	}

	protected void setServerSettings(VDeviceEngineSetting serverSettings) {
		this.serverSettings = serverSettings;
	}

	/**
	 * @return  Provides the shutdown.
	 */
	private synchronized boolean isShutdown() {
		return shutdown;
	}

	/**
	 * @param shutdown  Assigns the shutdown.
	 */
	private synchronized void setShutdown(boolean shutdown) {
		this.shutdown = shutdown;
	}

}
