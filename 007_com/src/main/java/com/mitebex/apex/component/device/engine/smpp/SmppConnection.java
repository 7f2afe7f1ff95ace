package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import org.smpp.Session;
import org.smpp.pdu.EnquireLink;
import org.smpp.pdu.EnquireLinkResp;
import org.smpp.pdu.UnbindResp;

import java.util.Timer;
import java.util.TimerTask;

/**
 * SmppConnection represents an Smpp connection connecting to Smpp server which
 * is identified by server address and server port and ready for receiving
 * and/or sending message
 * 
 */
public class SmppConnection extends TelviRoObject {

	/**
	 * Default timeout for check out operation
	 */
	private static int DEFAULT_CHECKOUT_TIMEOUT = 60 * 1000;

	/**
	 * Host name or IP of SMPP server
	 */
	private String serverAddress;

	/**
	 * Port number of SMPP server
	 */
	private int serverPort;

	/**
	 * Represents an SMPP session that is one-to-one mapping with SMPP
	 * connection. This connection is ready for sending and receiving message
	 */
	private Session smppSession;

	/**
	 * Represents status of connection. It is cleared when an enquire link
	 * fails or the connection is closed
	 */
	private boolean connectionValid = true;

	/**
	 * Time interval of catch pinging in seconds
	 */
	private int enquireInterval;

	/**
	 * Represents usage of SMPP connection. "true" means in-used and otherwise
	 */
	private boolean inUsed;

	/**
	 * In order to monitor ping go and coming messages, this EnquireTimerTask
	 * class sends an EnquireLink catch PDU to SMPP server and stop working if
	 * no response from server. This timer task is scheduled by
	 * "startEnquire()"
	 */
	private static class EnquireTimerTask extends TimerTask {

		private SmppConnection connection;
		private final SmppConnection owner;

		EnquireTimerTask(SmppConnection owner, SmppConnection connection) {
			this.owner = owner;
			this.connection = connection;
		}

		/**
		 * Interface TimerTask's method "run()" implementation. It firstly send
		 * an EnquireLink PDU out, waiting for response from server and set
		 * connection status to invalid on a missing or failed response.
		 */
		public void run() {
			try {
				// Lock session
				owner.checkOut();

				Session session = owner.getSmppSession();
				if (session != null && connection.isConnectionValid()) {
					// Send EnquileLink Catch PDU out
					EnquireLink enquirePDU = new EnquireLink();
					owner.logDebug(LogMessages.SMPP_OUT_TRAIFIC, enquirePDU
							.debugString());
					EnquireLinkResp enquireRespPDU = session
							.enquireLink(enquirePDU);

					// Examine response
					if (enquireRespPDU == null) {
						owner.logError(LogMessages.SMPP_NO_RESPONSE_ERROR);

						// Set connection status as invalid
						connection.setConnectionValid(false);
					} else {
						owner.logDebug(LogMessages.SMPP_IN_TRAIFIC,
								enquireRespPDU.debugString());

						// Examine the response code
						int responseCode = enquireRespPDU.getCommandStatus();
						if (responseCode != 0) {
							String error = SmppErrorCode
									.getErrorDescription(responseCode);
							owner.logError(LogMessages.SMPP_RESPONSE_ERROR,
									responseCode, error);

							// Set connection status as invalid
							connection.setConnectionValid(false);
						}
					}
				}

				if (!connection.isConnectionValid())
					owner.stopEnquire();

			} catch (Throwable e) {
				// Set connection status as invalid
				connection.setConnectionValid(false);
				// logging to file
				connection.logError(LogMessages.UNHANDLED_EXCEPTION,
						MessageProtocol.SMPP, e.getMessage());
			} finally {
				// Unlock session
				owner.checkIn();
			}
		}
	}

	/**
	 * One timer shared by all SMPP connections. It runs the catch pinging task
	 * "EnquireTimerTask" of each connection, which is scheduled by
	 * "startEnquire" and cancelled by "stopEnquire"
	 */
	private static Timer timer = new Timer(decode(""));

	/**
	 * Encapsulaion time out catching pinging task "EnquireTimerTask"
	 */
	private TimerTask enquireTask;

	public SmppConnection(String serverAddress, int serverPort,
			Session smppSession, int enquireInterval) {
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.smppSession = smppSession;
		this.enquireInterval = enquireInterval;
	}

	/**
	 * Start catch pinging to SMPP server
	 */
	public void startEnquire() {
		getTimer().schedule(getEnquireTask(), 0, this.getEnquireInterval() * 1000);
	}

	/**Close the SMPP connection*/
	public void close() {
		logDebug(LogMessages.SMPP_CLOSE_CONNECTION);
		try {
			// Stop catch pinging
			stopEnquire();

			// Unbound session
			this.logDebug(LogMessages.SMPP_UNBOUND);

			// Unbound sessioin by sending UNBIND PDU
			UnbindResp unbindRespPDU = this.getSmppSession().unbind();

			// Examine response
			if (unbindRespPDU != null)
				this.logDebug(LogMessages.SMPP_IN_TRAIFIC, unbindRespPDU
						.debugString());

			logDebug(LogMessages.SMPP_CLOSE_CONNECTION_SUCCEEDED);
		} catch (Exception e) {
			logWarn(LogMessages.SMPP_CLOSE_CONNECTION_FAILED, e.getMessage());
		} finally {
			// Set status as invalid
			setConnectionValid(false);
		}
	}

	/**Request for SMPP connection for using*/
	public void checkOut() {
		synchronized (this) {
			if (isInUsed())
				try {
					wait(DEFAULT_CHECKOUT_TIMEOUT);
				} catch (InterruptedException e) {
					logWarn(LogMessages.UNHANDLED_EXCEPTION,
							MessageProtocol.SMPP, e.getMessage());
				}
			setInUsed(true);
		}
	}

	/**Return SMPP connection after using*/
	public void checkIn() {
		synchronized (this) {
			setInUsed(false);
			notifyAll();
		}
	}

	/** Stop to catch pinging to SMPP server*/
	private void stopEnquire() {
		getEnquireTask().cancel();
		getTimer().purge();
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	public boolean isInUsed() {
		return inUsed;
	}

	private void setInUsed(boolean inUsed) {
		this.inUsed = inUsed;
	}

	public Session getSmppSession() {
		return smppSession;
	}

	public boolean isConnectionValid() {
		return connectionValid;
	}

	private void setConnectionValid(boolean connectionValid) {
		this.connectionValid = connectionValid;
	}

	private int getEnquireInterval() {
		return enquireInterval;
	}

	private TimerTask getEnquireTask() {
		if (enquireTask == null)
			enquireTask = new EnquireTimerTask(this, this);
		return enquireTask;
	}

	private static Timer getTimer() {
		return timer;
	}

	/** Decode a string stored in encoded form */
	private static String decode(String encoded) {
		int[] key = { 32, 10, 74, 121, 1 };
		char[] chars = encoded.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 1;
		for (int i = 0; i < chars.length; i++)
			chars[i] ^= key[i % 5];
		return new String(chars).intern();
	}
}
