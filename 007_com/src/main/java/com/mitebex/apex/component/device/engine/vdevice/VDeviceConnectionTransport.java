/*
 * Opens a TCP server socket on the receive port from the engine settings, hands each accepted
 * client socket to the caller, and closes the socket on disconnect. Settings must be set before
 * connect, and connect before acceptConnection. A synchronized shutdown flag lets a thread blocked
 * in accept tell a deliberate close from a real failure. Listen and close failures go to the
 * exception-logging aspect and are raised as TransportUnrecoverableException.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.model.engines.settings.VDeviceEngineSetting;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class VDeviceConnectionTransport extends AbstractVDeviceTransport {

	private static final String[] STRINGS = {decode(decode("")), decode(decode("")), decode(decode(""))};
	/**
	 * Shared by connect, disconnect and the accepting thread; stays null until connect succeeds.
	 */
	private ServerSocket server;
	private VDeviceEngineSetting serverSettings;
	private boolean shutdown = false;
	/**
	 * Join point descriptors passed to the logging aspect; all three are built in the static
	 * initializer.
	 */
	private static final JoinPoint.EnclosingStaticPart connectJoinPoint;
	private static final JoinPoint.EnclosingStaticPart disconnectJoinPoint;
	private static final JoinPoint.EnclosingStaticPart acceptJoinPoint;

	@Override
	public void connect() {
		// A null settings object fails here, so setServerSettings must come first.
		int portNumber = getServerSettings().getReceivePort();
		try {
			// Reset before opening so that, after a reconnect, accept errors count as failures
			// again.
			setShutdown(false);
			setServer(new ServerSocket(portNumber));
		} catch (IOException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, connectJoinPoint);
			// Tells the device engine which port could not be bound before the unrecoverable
			// exception stops the transport.
			getDeviceEngine().sendMisconfigurationEvent(logString(LogMessages.VD_LISTEN_FAILED, portNumber));
			throw new TransportUnrecoverableException(e);
		}
	}

	@Override
	public synchronized void disconnect() {
		// Set before closing: closing wakes a thread blocked in accept with a SocketException, and
		// the flag makes that thread return null instead of throwing.
		setShutdown(true);
		// Disconnecting before any successful connect only sets the flag.
		if (getServer() != null) {
			try {
				getServer().close();
			} catch (IOException e) {
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, disconnectJoinPoint);
				throw new TransportUnrecoverableException(e);
			}
		}
	}

	@SuppressExceptionLogging
	public Socket acceptConnection() throws IOException {
		// Stays null when the socket is closed during shutdown, so callers must check for null.
		Socket clientSocket = null;
		try {
			// Blocks until a client connects; other IOExceptions propagate to the caller
			// unchanged.
			clientSocket = server.accept();
		} catch (SocketException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, acceptJoinPoint);
			// Sockets getting shutdown will result in a socket exception.
			if (isShutdown() == false) {
				logError(LogMessages.UNHANDLED_EXCEPTION, STRINGS[0], e);
				throw new RuntimeException(e);
			}
		}
		return clientSocket;
	}

	/**
	 * @return the server
	 */
	private ServerSocket getServer() {
		return server;
	}

	/**
	 * @param server
	 *            the server to set
	 */
	private void setServer(ServerSocket server) {
		this.server = server;
	}

	/**
	 * @return the serverSettings
	 */
	protected VDeviceEngineSetting getServerSettings() {
		return serverSettings;
	}

	/**
	 * @param serverSettings
	 *            the serverSettings to set
	 */
	protected void setServerSettings(VDeviceEngineSetting serverSettings) {
		this.serverSettings = serverSettings;
	}

	/**
	 * @return the shutdown
	 */
	private synchronized boolean isShutdown() {
		// Synchronized so the flag written by disconnect is visible to the accepting thread.
		return shutdown;
	}

	/**
	 * @param shutdown
	 *            the shutdown to set
	 */
	private synchronized void setShutdown(boolean shutdown) {
		this.shutdown = shutdown;
	}

	static {
		try {
			Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[2]));
			connectJoinPoint = factory.makeESJP(decode(decode("")), factory.makeMethodSig("", decode(decode("")), STRINGS[2], "", "", "", decode(decode(""))), 45);
			disconnectJoinPoint = factory.makeESJP(decode(decode("")), factory.makeMethodSig(decode(decode("")), decode(decode("")), STRINGS[2], "", "", "", decode(decode(""))), 62);
			acceptJoinPoint = factory.makeESJP(decode(decode("")), factory.makeMethodSig("", decode(decode("")), STRINGS[2], "", "", decode(decode("")), decode(decode(""))), 74);
		} catch (Throwable t) {
			// Lets any Throwable from the initializer propagate unwrapped; the return type lets
			// the final fields count as assigned.
			throw rethrow(t);
		}
	}

	/**
	 * First step of decoding an obfuscated string constant.
	 */
	private static char[] decode(final String str) {
		final char[] chars = str.toCharArray();
		// Only single-character arrays get this extra XOR.
		if (chars.length == 1) {
			chars[0] ^= 0x49;
		}
		return chars;
	}

	/**
	 * Second step of decoding an obfuscated string constant.
	 */
	private static String decode(final char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			final int key;
			// The key repeats every five positions.
			switch (i % 5) {
				case 0: {
					key = 0x6f;
					break;
				}
				case 1: {
					key = 0x06;
					break;
				}
				case 2: {
					key = 0x09;
					break;
				}
				case 3: {
					key = 0x7e;
					break;
				}
				default: {
					key = 0x49;
					break;
				}
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned so equal results share one String instance.
		return new String(chars).intern();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Generic erasure makes this cast unchecked, so checked exceptions are thrown without
		// being declared; the method never returns normally.
		throw (T) thrown;
	}

}
