/*
 * Carries UCP traffic over a socket connection taken from the device engine's connection manager.
 * connect resolves the endpoint and credentials. The protected connect then obtains a connection
 * and logs in only when that connection is new and a user name is given. sendUcpMessage builds a
 * message from the current live notification and passes it to sendMessage, which writes the frame
 * and reads frames until a reply arrives; a missing or negative reply becomes a transport
 * exception. The static messageCount supplies transaction references to every instance and
 * subclass.
 */
package com.mitebex.apex.component.device.engine.ucp.sucp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.component.device.engine.ucp.AbstractUcpMessage;
import com.mitebex.apex.component.device.engine.ucp.Ucp60Message;
import com.mitebex.apex.component.device.engine.ucp.UcpInboundMessage;
import com.mitebex.apex.component.device.engine.ucp.UcpMessageFactory;
import com.mitebex.apex.component.device.engine.ucp.UcpReplyMessage;
import com.mitebex.apex.component.device.engine.ucp.UcpTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.engines.providers.UcpSocketServiceProvider;
import com.mitebex.apex.model.engines.settings.UcpSocketEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

public class UcpSocketTransport extends AbstractEngineTransport implements UcpTransport {
	/**
	 * Callers reduce this counter modulo 100, so the references they derive stay in 0..99.
	 */
	protected static AtomicInteger messageCount = new AtomicInteger(0);
	private boolean connected;
	private UcpSocketConnectionManager.ClientSocketConnection connection;
	private LiveNotification noticationMessage;
	private UcpReplyMessage replyMsg;
	private UcpMessageFactory messageFactory;

	// Encoded strings, decoded when the class is loaded
	private static final String[] STRINGS = { decode(""), decode("") };

	@Override
	public void connect() {
		// Connect
		if (isConnected()) {
			// A transport marked connected must be disconnected before it can connect again.
			throw new TelviRoInvalidStateException();
		}

		UcpSocketServiceProvider serviceProvider = (UcpSocketServiceProvider) getServiceProvider();
		UcpSocketEngineSetting settings = (UcpSocketEngineSetting) getEngineSettings();

		connect(settings, (UcpSocketDeviceEngine) getDeviceEngine(), serviceProvider.getServerAddress(),
    				serviceProvider.getServerPort(), serviceProvider.getUserName(), serviceProvider.getPassword());
	}

	@Override
	public void disconnect() {
		// Disconnect
		UcpSocketDeviceEngine deviceEngine = (UcpSocketDeviceEngine) getDeviceEngine();
		try {
			deviceEngine.getConnectionManager().close(getConnection());

		} finally {
			// The flag is cleared in finally, so it is reset even when closing the connection
			// throws.
			synchronized (this) {
				setConnected(false);
			}
		}
	}
	
	@Override
	public void sendUcpMessage(String CIR) {
		// Cleared first so that a reply left over from an earlier send cannot be taken as this
		// one's.
		setReplyMsg(null);
		try {
			AbstractUcpMessage ucpMsg = sendMessage(getMessageFactory().createUcpMessage(getMessage(), messageCount, CIR));
			if (ucpMsg instanceof UcpReplyMessage) {
				setReplyMsg((UcpReplyMessage) ucpMsg);
			}
		} catch (Exception e) {
			// Any send failure, including IO errors, is wrapped as recoverable so the caller may
			// retry.
			throw new TransportRecoverableException(e);
		}

		// Check responses
		if (getReplyMsg() == null) {
			// Getting no reply at all, for example when the stream ends before any reply frame
			// arrives, also counts as recoverable.
			throw new TransportRecoverableException(logString(LogMessages.UCP_EMPTY_REPLY));
		} else {
			UcpReplyMessage replyMsg = getReplyMsg();

			// A negative acknowledgement means the server rejected the content, so resending the
			// same message would fail again.
			if (!replyMsg.isAck()) {
				// Unrecoverable as the message format is wrong
				throw new TransportUnrecoverableException(replyMsg.getErrorString());
			}
		}
	}

	protected AbstractUcpMessage sendMessage(String ucpRequest) throws IOException {
		AbstractUcpMessage msg = null;
		logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[0], StringUtility.getPrintableString(ucpRequest));
		// Send the message
		UcpReplyMessage replyMsg = null;
		// The request is written exactly as given, so the caller must already have framed it and
		// added the checksum.
		getClientOutput().print(ucpRequest);
		getClientOutput().flush();

		// Read the response, skipping anything that is not a reply
		while (replyMsg == null) {
			String ucpReplyMessage = readMessage();
			if (StringUtility.isEmptyString(ucpReplyMessage)) {
				break;
			}

			AbstractUcpMessage ucpMessage = UcpInboundMessage.getInstance().parseMessage(ucpReplyMessage);

			if (ucpMessage instanceof UcpReplyMessage) {
				replyMsg = (UcpReplyMessage) ucpMessage;
				msg = replyMsg;
				break;
			}
		}
		return msg;
	}

	/**
	 * Reads one character at a time until ETX or end of stream. Characters before the first STX
	 * are logged but left out of the result, so noise between frames is skipped. An ETX seen
	 * before any STX, or end of stream first, yields an empty string, which sendMessage treats as
	 * the end of input.
	 */
	private String readMessage() throws IOException {
		boolean done = false;
		StringBuffer message = new StringBuffer();
		StringBuffer tmpMessage = new StringBuffer();

		while (true) {
			int inChar;

			// Read the next character, stopping at end of stream
			inChar = getClientInput().read();
			if (inChar != -1) {
				tmpMessage.append((char) inChar);
				// See if it is the first character
				if (!done && (char) inChar == AbstractUcpMessage.STX_STR.charAt(0)) {
					done = true;
				}

				// Add the value to the message
				if (done) {
					message.append((char) inChar);
				}

				// See if the message is done
				if ((char) inChar == AbstractUcpMessage.ETX_STR.charAt(0)) {
					break;
				}
			} else {
				break;
			}
		}

		String tmp = tmpMessage.toString();
		logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[1], StringUtility.getPrintableString(tmp));
		return message.toString();
	}

	protected void connect(UcpSocketEngineSetting settings, UcpSocketDeviceEngine deviceEngine, String serverAddress,
			int serverPort, String userName, String password) {
		// Connect
		try {
			setConnection(deviceEngine.getConnectionManager().connect(settings, deviceEngine, serverAddress,
					serverPort));
		} catch (Exception e) {
			// Logs which route failed, with the proxy details when a proxy is configured, then
			// rethrows as recoverable.
			if (settings.hasProxy()) {
				logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR, serverAddress, serverPort,
						settings.getProxyAddress(), settings.getProxyPort(), settings.getProxyLoginID());
			} else {
				logError(LogMessages.SERVER_UNREACHABLE_ERROR, serverAddress, serverPort);
			}

			throw new TransportRecoverableException(e);
		}

		// Login runs only for a non-empty user name and only on a connection the manager has just
		// opened, so reused connections are not logged in again.
		if (!StringUtility.isEmptyString(userName)) {
			if (getConnection().newConnection) {
				sendLoginMessage(userName, password);
			}
		}
	}

	private void sendLoginMessage(String userName, String password) {
		Ucp60Message loginMsg = new Ucp60Message();
		// Build the message
		loginMsg.setSessionMessage(userName, password);
		// The login takes its reference from the same shared counter, also reduced modulo 100.
		loginMsg.setTransactionReference(messageCount.incrementAndGet() % 100);
		// Send the message

		AbstractUcpMessage ucpMsg = null;
		try {
			ucpMsg = sendMessage(loginMsg.toSendString());
		} catch (Exception e) {
			throw new TransportRecoverableException(e);
		}

		// A null or non-reply result passes without error; only an explicit negative reply makes
		// the login fail.
		if (ucpMsg != null && ucpMsg instanceof UcpReplyMessage) {
			UcpReplyMessage reply = (UcpReplyMessage) ucpMsg;
			if (!reply.isAck()) {
				throw new TransportUnrecoverableException(reply.getErrorString());
			}
		}
	}

	private boolean isConnected() {
		return connected;
	}

	private void setConnected(boolean connected) {
		this.connected = connected;
	}

	private BufferedReader getClientInput() {
		return getConnection().clientInput;
	}

	private PrintStream getClientOutput() {
		return getConnection().clientOutput;
	}

	@Override
	public LiveNotification getMessage() {
		return noticationMessage;
	}

	@Override
	public void setMessage(LiveNotification message) {
		this.noticationMessage = message;
	}

	private UcpReplyMessage getReplyMsg() {
		return replyMsg;
	}

	private void setReplyMsg(UcpReplyMessage replyMsg) {
		this.replyMsg = replyMsg;
	}

	protected UcpSocketConnectionManager.ClientSocketConnection getConnection() {
		return connection;
	}

	protected void setConnection(UcpSocketConnectionManager.ClientSocketConnection connection) {
		this.connection = connection;
	}

	private UcpMessageFactory getMessageFactory() {
		// The factory is created on first use and then kept for the life of this transport.
		if (messageFactory == null) {
			messageFactory = new UcpMessageFactory();
		}

		return messageFactory;
	}

	/**
	 * Each character is XORed with one of five fixed keys, picked by its position modulo 5.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x64;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 61;
				break;
			case 1:
				key = 79;
				break;
			case 2:
				key = 26;
				break;
			case 3:
				key = 78;
				break;
			default:
				key = 100;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

}
