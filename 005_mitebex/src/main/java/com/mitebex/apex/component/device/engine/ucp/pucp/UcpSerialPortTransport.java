/*
 * Drives a UCP session over a dial-out serial line. connect configures the port driver from the
 * service provider, sends the initialisation commands, dials the provider and optionally logs in.
 * After that, sendUcpMessage turns the current notification into a UCP string, and sendPucpMessage
 * writes it and waits for the reply. Replies are read in chunks until a framed message is found,
 * and incoming 52 messages met on the way are acknowledged at once. All instances share one static
 * counter that feeds transaction references.
 */
package com.mitebex.apex.component.device.engine.ucp.pucp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EngineSerialPortSetting;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.component.device.engine.transports.AbstractDialOutTransport;
import com.mitebex.apex.component.device.engine.ucp.AbstractUcpMessage;
import com.mitebex.apex.component.device.engine.ucp.Ucp52Message;
import com.mitebex.apex.component.device.engine.ucp.Ucp60Message;
import com.mitebex.apex.component.device.engine.ucp.UcpAckMessage;
import com.mitebex.apex.component.device.engine.ucp.UcpInboundMessage;
import com.mitebex.apex.component.device.engine.ucp.UcpMessageFactory;
import com.mitebex.apex.component.device.engine.ucp.UcpReplyMessage;
import com.mitebex.apex.component.device.engine.ucp.UcpTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.engines.providers.UcpSerialPortServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

public class UcpSerialPortTransport extends AbstractDialOutTransport implements UcpTransport {

	/**
	 * Shared by every instance and incremented atomically; createLoginMessage turns its value into
	 * a transaction reference modulo 100, so references wrap, e.g. count 137 gives reference 37.
	 */
	private static AtomicInteger messageCount = new AtomicInteger(0); // Incremented
																		// on
																		// every
																		// use

	private LiveNotification noticationMessage;
	private PhoneClassHandler phoneClass;
	private UcpReplyMessage replyMsg;
	private UcpMessageFactory messageFactory;
	/**
	 * Held in seconds; connect replaces the default with the port setting, and callers multiply by
	 * 1000 for the driver's millisecond timeouts, e.g. 5 gives 5000 ms.
	 */
	private int responseTimeout = DEFAULT_REPONSE_TIMEOUT;

	/**
	 * Owner name handed to the port driver before the port is opened.
	 */
	private static final String PORT_OWNER_NAME = decode("");
	private static final String PROTOCOL_STRING = decode("");
	private static final int DEFAULT_REPONSE_TIMEOUT = 5;

	// Encoded text constants, decoded once when the class is loaded
	private static final String[] TEXTS = { decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * Expected answer to each initialisation command; it is also appended to the failure text when
	 * a command is not answered with it.
	 */
	public static final String OK_STR = "";

	@Override
	public void connect() throws IOException {

		EngineSerialPortSetting portSettings = null;
		// A second connect is refused before any port setting is touched.
		if (isConnected()) {
			throw new TelviRoInvalidStateException(TEXTS[0]);
		}

		// TEXTS[3] is the key of the serial port setting on the resource; its response timeout
		// then governs every later wait.
		portSettings = (EngineSerialPortSetting) getResource().getSetting(TEXTS[3]);
		setSerialPortSetting(portSettings);
		setResponseTimeout(portSettings.getSetting().getResponseTimeout());
		String userName = null;
		String password = null;
		UcpSerialPortServiceProvider provider = (UcpSerialPortServiceProvider) getServiceProvider();
		// Line parameters must be set on the driver before initPort opens the port.
		getPortDriver().setFlowControl(provider.getFlowControl());
		getPortDriver().setBaudrate(provider.getBaudrate());
		getPortDriver().setDatabits(provider.getDatabits());
		getPortDriver().setStopbits(provider.getStopbits());
		getPortDriver().setParity(provider.getParity());
		getPortDriver().setCommID(getCommID());
		getPortDriver().setPortOwnerName(PORT_OWNER_NAME);

		try {
			getPortDriver().initPort();

			String[] initialStrings = getInitialStringsFromString(provider.getInitialString());

			// Falls back to the transport's default command list when the provider string yields
			// none; null entries in either list are skipped.
			if (initialStrings == null) {
				initialStrings = getInitialStrings();
			}

			for (int i = 0; i < initialStrings.length; i++) {
				if (initialStrings[i] != null) {
					// Each command must be answered with OK_STR within the response timeout,
					// otherwise connecting aborts with a recoverable error naming the command.
					MessageStatus ms = sendCommand(initialStrings[i], OK_STR, getResponseTimeout() * 1000);
					if (ms != MessageStatus.SUCCESS) {
						throw new TransportRecoverableException(TEXTS[1] + initialStrings[i] + OK_STR);
					}
				}
			}
			// The carrier detect timeout is also in seconds and is converted to milliseconds for
			// the dial.
			dialPhone(TEXTS[2], provider.getPhoneNumber(), getPhoneClass(),
					getSerialPortSetting().getSetting().getCarrierDetectTimeout() * 1000);
			userName = provider.getUserName();
			// Login is skipped without a user name; otherwise a UCP 60 session message is sent and
			// must be positively acknowledged like any other send.
			if (!StringUtility.isEmptyString(userName)) {
				password = provider.getPassword();
				String loginStr = createLoginMessage(userName, password, messageCount);
				if (!StringUtility.isEmptyString(loginStr)) {
					sendPucpMessage(loginStr);
				}
			}
		} catch (PortInUseException e) {
			// A busy port counts as recoverable, while an unsupported port operation is treated as
			// unrecoverable.
			throw new TransportRecoverableException(e);
		} catch (UnsupportedCommOperationException e) {
			throw new TransportUnrecoverableException(e);
		}
		// Reached only when every step above succeeded, so a failed connect leaves the transport
		// marked disconnected.
		setConnected(true);
		logDebug(LogMessages.CONNECTION_OPENED, PROTOCOL_STRING);
	}

	/**
	 * closes the connection
	 */
	@Override
	public synchronized void disconnect() {
		logDebug(LogMessages.CONNECTION_CLOSED, PROTOCOL_STRING);
		setConnected(false);
		getPortDriver().close();
	}

	/**
	 * Sends one frame and blocks until a UCP reply arrives, the driver stops returning data, or
	 * the response timeout passes; it returns normally only for a positive reply, which stays
	 * available through getReplyMsg.
	 */
	public void sendPucpMessage(String sendStr) {
		// Cleared first so that a reply from an earlier exchange is never taken for this one.
		setReplyMsg(null);
		try {
			// Each outgoing frame is terminated with a carriage return.
			sendStr = sendStr + "\r";
			getPortDriver().send(sendStr);

			AbstractUcpMessage msg = null;
			StringBuffer sb = new StringBuffer();

			String response = null;

			long start = System.currentTimeMillis();

			int timeout = getResponseTimeout() * 1000;
			// Reads chunks ending at ETX until the driver returns null; the overall deadline is
			// checked only after each chunk, so one read may itself wait up to the full timeout.
			while ((response = getPortDriver().getExpectedResponse(AbstractUcpMessage.ETX_STR, timeout)) != null) {

				sb.append(response);

				// Only the first STX and the first ETX in the accumulated buffer are used; a frame
				// is complete when ETX follows STX, and the substring keeps both delimiters.
				int start_index = sb.toString().indexOf(AbstractUcpMessage.STX_STR.charAt(0));
				int stop_index = sb.toString().indexOf(AbstractUcpMessage.ETX_STR.charAt(0));

				// Wait for a fullmessage to be read or for timeout
				if (start_index >= 0 && stop_index > 0 && stop_index > start_index) {
					String message = sb.toString().substring(start_index, stop_index + 1);

					msg = (UcpInboundMessage.getInstance().parseMessage(message));

					// A reply ends the wait, while any other message lets the loop continue.
					if (msg instanceof UcpReplyMessage) {
						setReplyMsg((UcpReplyMessage) msg);
						break;
					}
					// Incoming 52 messages that arrive while waiting are acknowledged with their
					// own transaction reference and recipient; a failing acknowledgement is only
					// logged, so it cannot abort the send.
					if (msg instanceof Ucp52Message) {
						try {
							// acknowledge the incoming message
							UcpAckMessage ackMsg = new UcpAckMessage(52, msg.getTransactionReference(),
									((Ucp52Message) msg).getRecipient());
							String s = ackMsg.toSendString();
							s = s + "\r";
							this.logDebug(LogMessages.LOG_MESSAGE_TRAFIC, TEXTS[4],
									StringUtility.getPrintableString(s));
							getPortDriver().send(s);
						} catch (Exception e) {
							logStackTrace(e);
						}
					}
				}
				if (System.currentTimeMillis() - start > timeout) {
					break;
				}
			}
		} catch (Exception e) {
			// Any read, parse or send failure becomes a recoverable transport error.
			throw new TransportRecoverableException(e);
		}

		// A missing reply and a negative reply are both recoverable errors, the latter carrying
		// the reply's error text.
		if (getReplyMsg() == null) {
			throw new TransportRecoverableException(logString(LogMessages.UCP_EMPTY_REPLY));
		} else {
			UcpReplyMessage r = getReplyMsg();
			if (!r.isAck()) {
				throw new TransportRecoverableException(r.getErrorString());
			}
		}
	}

	/**
	 * These response readers pass straight through to the port driver.
	 */
	@Override
	public String getOneLineResponse(int timeout) throws UnsupportedCommOperationException {
		return getPortDriver().getOneLineResponse(timeout);
	}

	@Override
	public MessageStatus getOneLineResponse(String s, int timeout) throws UnsupportedCommOperationException {
		return getPortDriver().getOneLineResponse(s, timeout);
	}

	@Override
	public String getResponse(int timeout) throws UnsupportedCommOperationException {
		return getPortDriver().getResponse(timeout);
	}

	@Override
	public MessageStatus getResponse(String s, int timeout) throws UnsupportedCommOperationException {
		return getPortDriver().getResponse(s, timeout);
	}

	@Override
	public void sendUcpMessage(String pin) {
		try {
			// Built from the notification set by setMessage and the shared counter; any failure,
			// including one already raised by sendPucpMessage, is rethrown wrapped as recoverable.
			String str = getMessageFactory().createUcpMessage(getMessage(), messageCount, pin);
			sendPucpMessage(str);
		} catch (Exception e) {
			throw new TransportRecoverableException(e);
		}
	}

	private String createLoginMessage(String userName, String password, AtomicInteger messageCount) {
		String loginString = null;
		Ucp60Message msg = new Ucp60Message();
		msg.setSessionMessage(userName, password);
		int seq = messageCount.incrementAndGet();
		// Keeps references in the range 0 to 99, e.g. sequence 100 gives 0.
		msg.setTransactionReference(seq % 100);
		loginString = msg.toSendString();
		return loginString;
	}

	private int getResponseTimeout() {
		return responseTimeout;
	}

	private void setResponseTimeout(int responseTimeout) {
		this.responseTimeout = responseTimeout;
	}

	private PhoneClassHandler getPhoneClass() {
		return phoneClass;
	}

	public void setPhoneClass(PhoneClassHandler phoneClass) {
		this.phoneClass = phoneClass;
	}

	public UcpReplyMessage getReplyMsg() {
		return replyMsg;
	}

	private void setReplyMsg(UcpReplyMessage replyMsg) {
		this.replyMsg = replyMsg;
	}

	@Override
	public LiveNotification getMessage() {
		return noticationMessage;
	}

	@Override
	public void setMessage(LiveNotification message) {
		this.noticationMessage = message;
	}

	private UcpMessageFactory getMessageFactory() {
		// Created on first use and reused for every later message.
		if (messageFactory == null) {
			messageFactory = new UcpMessageFactory();
		}
		return messageFactory;
	}

	// Decodes an encoded text constant by XOR-ing its characters
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 3;
		}
		// Each character is XORed with a mask picked by its position modulo 5, so index 5 uses the
		// same mask as index 0; the decoded result is interned.
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 101;
				break;
			case 1:
				mask = 108;
				break;
			case 2:
				mask = 93;
				break;
			case 3:
				mask = 96;
				break;
			default:
				mask = 3;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
