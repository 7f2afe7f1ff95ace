/*
 * Accepts incoming TCP connections on a server socket supplied by the caller and hands each
 * accepted socket to the dispatcher, writing a progress line to the dispatcher's main frame at
 * each step. One shared instance exists; the caller must set the server socket and dispatcher
 * before running it on its own thread. close() sets the closing flag first and then closes the
 * server socket, which makes the blocked accept() throw and end the loop. Because the flag is
 * already set, that expected failure is not reported as an error.
 */
package com.mitebex.apex.toolkit.vdevice;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.log.ExceptionLogging;

import java.net.ServerSocket;
import java.net.Socket;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class VDeviceIncomeListener extends TelviRoObject implements Runnable {
	static private VDeviceIncomeListener instance;

	/**
	 * Creates the shared instance on the first call and returns the same object afterwards.
	 */
	public static VDeviceIncomeListener getInstance() {
		if (instance == null)
			instance = new VDeviceIncomeListener();

		return instance;
	}

	private VDeviceIncomeListener() {
	}

	/**
	 * Read and written only through synchronized accessors, so the accepting thread sees the value
	 * close() sets from another thread.
	 */
	boolean closing = false;
	VDeviceDispatcher dispatcher;
	ServerSocket server;

	public void run() {
		Socket clientSocket;

		// Cleared at start so that a listener run again after close() reports real failures again.
		setClosing(false);

		try {
			getDispatcher().getMainFrame().appendLine(strings[4] + getDispatcher().getListenPort() + "");
			// The loop ends only through the break below or an exception, such as the one raised
			// when close() shuts the server socket.
			while (true) {
				clientSocket = getServer().accept();

				if (clientSocket == null) {
					getDispatcher().getMainFrame().appendLine(strings[1]);
					break;
				}

				getDispatcher().getMainFrame().appendLine(strings[0] + clientSocket.getInetAddress().getHostName());
				// The dispatcher takes over the accepted socket; the listener keeps no reference
				// to it.
				getDispatcher().addClientSocket(clientSocket);
			}

		}
		catch (Exception e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
			// When close() triggered the exception, closing is true, so the error line and stack
			// trace are skipped.
			if (!isClosing()) {
				getDispatcher().getMainFrame().appendLine(strings[2] + e.toString());
				e.printStackTrace();
			}
		}
		// Reached after both the break and a caught exception, so a final line is appended however
		// the loop ended.
		getDispatcher().getMainFrame().appendLine(strings[3]);
	}

	public void close() {
		// Must be set before the socket is closed, so run() already sees it when accept() fails.
		setClosing(true);

		try {
			// With no server set there is nothing to close, but the dispatcher must still have
			// been set.
			if (getServer() != null) {
				getDispatcher().getMainFrame().appendLine(strings[5]);
				getServer().close();
			}
		}
		catch (Exception e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
			e.printStackTrace();
		}
	}

	private VDeviceDispatcher getDispatcher() {
		return dispatcher;
	}

	private ServerSocket getServer() {
		return server;
	}

	public void setServer(ServerSocket server) {
		this.server = server;
	}

	public void setDispatcher(VDeviceDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	synchronized private boolean isClosing() {
		return closing;
	}

	synchronized private void setClosing(boolean closing) {
		this.closing = closing;
	}




/**
 * Message texts used by index; strings[6] and strings[7] also give the factory below its class
 * name and source name.
 */
private static final String[] strings;
private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
static {
	try {
		strings = new String[] {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
		};
		Factory factory = new Factory(strings[7], Class.forName(strings[6]));
		ajc$tjp_0 = factory.makeESJP(decode(""), factory.makeMethodSig("", decode(""), strings[6], "", "", "", decode("")), 46);
		ajc$tjp_1 = factory.makeESJP(decode(""), factory.makeMethodSig("", decode(""), strings[6], "", "", "", decode("")), 75);
	} catch (Throwable throwable) {
		// Any failure while setting up the class is thrown on unchanged.
		throw rethrow(throwable);}
}

	// Recovers a string constant masked with a five-character XOR key; single characters carry an extra mask.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 1;
		}
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= (i % 5 == 0) ? 91 : (i % 5 == 1) ? 44 : (i % 5 == 2) ? 57 : (i % 5 == 3) ? 4 : 1;
		}
		return new String(chars).intern();
	}

	// Passes the original throwable on unchanged, checked or not.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
