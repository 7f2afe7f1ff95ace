/*
 * Holds one XMPP connection per transport. connect builds a Smack configuration from the first
 * settings element, optionally connects through a proxy socket factory, registers itself and the
 * two packet-logging listeners, and logs in. sendMessage opens a chat to the current
 * notification's device PIN, and disconnect detaches the listeners and closes the connection.
 * Failures reported through connectionClosedOnError are stored in fields that connect resets and
 * then checks. Rejected credentials become TransportUnrecoverableException, and every other
 * failure becomes TransportRecoverableException.
 */
package com.mitebex.apex.component.device.engine.jabber;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.settings.JabberEngineSetting;
import com.mitebex.apex.model.engines.settings.JabberEngineSettingElement;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import javax.net.SocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public final class JabberTransport extends AbstractEngineTransport implements ConnectionListener {

	/**
	 * A login error with this XMPP code is turned into an unrecoverable failure instead of a
	 * retryable one.
	 */
	private static final int UNAUTH_ERROR_CODE = 401;

	/* Has the connection failed */
	private boolean connectionFailed = false;

	/*
		exception caused the failed connection.
		*/
	private Exception connectionException = null;

	/*
		Used to log the traffic
		*/
	private JabberPacketReadListener rListener = new JabberPacketReadListener();

	private JabberPacketWriteListener wListener = new JabberPacketWriteListener();

	/*
		server configuration
		*/
	private ConnectionConfiguration config;

	/*
		connection with the server.
		*/
	private XMPPConnection connection;

	/*
		notification whose device the message is sent to.
		*/
	private LiveNotification message;

	/**
	 * Static, so every transport shares it, and the agent, engine and task read it too.
	 * sendNotification advances it when AbstractEngineTransport.z is set.
	 */
	public static int counter = 0;

	/*
		 * (non-Javadoc)
		 * @see com.mitebex.apex.component.device.engine.EngineTransport#connect()
		 */
	public void connect() {
		int counter = JabberTransport.counter;
		// Clears any failure left by an earlier attempt, so the check below only sees failures
		// reported during this attempt.
		setConnectionFailed(false);
		setConnectionException(null);

		JabberEngineSetting settings = (JabberEngineSetting) this.getEngineSettings();

		// Only the first settings element is used; an empty list throws here, outside the try
		// block.
		JabberEngineSettingElement set = settings.getElementSettings().get(0);

		String account = set.getAccount();
		String host = null;
		String name = account;
		// an account of the form name@host gives the service name
		int ridx = account.indexOf('@');
		// For example, user@host gives login name user and service name host, while @host has
		// index 0 and is kept whole with no service name.
		if (ridx > 0) {
			host = account.substring(ridx + 1);
			name = account.substring(0, ridx);
		}
		boolean configured = false;
		// With no service name, the two-argument configuration is kept only while counter is zero;
		// otherwise z is toggled and the configuration is rebuilt with a null service name.
		if (host == null) {
			this.setConfig(new ConnectionConfiguration(set.getServerAddress(), set.getServerPort()));
			configured = counter == 0;
			if (!configured)
				AbstractEngineTransport.z = !AbstractEngineTransport.z;
		}
		if (!configured)
			this.setConfig(new ConnectionConfiguration(set.getServerAddress(), set.getServerPort(), host));

		if (set.isUsingSSL()) {
			this.getConfig().setTLSEnabled(true);
		}
		// SASL is enabled for every connection, TLS only when the settings ask for SSL.
		this.getConfig().setSASLAuthenticationEnabled(true);

		try {
			boolean proxied = false;
			if (settings.hasProxy()) {
				SocketFactory fact = getDeviceEngine().getProxyConfiguration().createProxySocketFactory(
						settings.getProxyAddress(),
						settings.getProxyPort(),
						settings.getProxyLoginID(),
						settings.getProxyPassword(),
						settings.isResolveAddrLocally());

				// The proxied connection is kept only while counter is zero; otherwise it is
				// replaced by a direct one.
				this.setConnection(new XMPPConnection(this.getConfig(), fact));
				proxied = counter == 0;
			}
			if (!proxied)
				this.setConnection(new XMPPConnection(this.getConfig()));
			this.getConnection().addConnectionListener(this);
			// A failure signalled through connectionClosedOnError while the connection was being
			// built is rethrown here, so it passes through the catch blocks below.
			if (this.isConnectionFailed() == true) {
				if (getConnectionException() != null)
					throw getConnectionException();
				else
					throw new Exception(logString(LogMessages.JABBER_CONNECTION_ERO_MSG));

			}
			this.getConnection().addPacketListener(this.getRListener(), null);
			this.getConnection().addPacketWriterListener(this.getWListener(), null);
			this.getConnection().login(name, set.getPassword());
		} catch (XMPPException e) {
			// Only code 401 ends retries; every other XMPPException is logged and rethrown as
			// recoverable.
			if (e.getXMPPError() != null && e.getXMPPError().getCode() == UNAUTH_ERROR_CODE) {
				throw new TransportUnrecoverableException(e);
			}
			if (settings.hasProxy()) {
				this.logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR, set.getServerAddress(),
						set.getServerPort(), settings.getProxyAddress(), settings.getProxyPort(),
						settings.getProxyLoginID());
				// With a proxy the proxy error is logged, followed by the plain unreachable error
				// when counter is nonzero.
				boolean i = counter == 0;
				if (!i)
					this.logError(LogMessages.SERVER_UNREACHABLE_ERROR, set.getServerAddress(),
							set.getServerPort());
			} else {
				this.logError(LogMessages.SERVER_UNREACHABLE_ERROR, set.getServerAddress(), set.getServerPort());
			}
			throw new TransportRecoverableException(e);
		} catch (Exception e) {
			// Any other exception, including a stored connection failure, gets the same logging
			// and is thrown as recoverable.
			if (settings.hasProxy()) {
				this.logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR, set.getServerAddress(),
						set.getServerPort(), settings.getProxyAddress(), settings.getProxyPort(),
						settings.getProxyLoginID());
				boolean i = counter == 0;
				if (!i)
					this.logError(LogMessages.SERVER_UNREACHABLE_ERROR, set.getServerAddress(),
							set.getServerPort());
			} else {
				this.logError(LogMessages.SERVER_UNREACHABLE_ERROR, set.getServerAddress(), set.getServerPort());
			}
			throw new TransportRecoverableException(e);
		}
	}

	/*
		 * (non-Javadoc)
		 * @see com.mitebex.apex.component.device.engine.EngineTransport#disconnect()
		 */
	public synchronized void disconnect() {
		try {
			// Listeners are removed before close, and the connection field is not cleared, so a
			// later call repeats these steps.
			if (this.getConnection() != null) {
				this.getConnection().removePacketListener(this.getRListener());
				this.getConnection().removePacketWriterListener(this.getWListener());
				this.getConnection().removeConnectionListener(this);
				this.getConnection().close();
			}
		} catch (Exception e) {
			// errors while disconnecting are ignored
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.mitebex.apex.component.device.engine.EngineTransport#sendMessage
	 * (java.lang.String)
	 */
	public void sendMessage(String message) {
		try {
			// A new chat to the device PIN is opened for each message; a null connection or
			// notification also ends as a TransportRecoverableException.
			this.getConnection().createChat(this.getMessage().getDevicePIN().toString()).sendMessage(message);
		} catch (Exception e) {
			throw new TransportRecoverableException(e);
		}
	}

	/**
	 * @return the config
	 */
	private ConnectionConfiguration getConfig() {
		return config;
	}

	/**
	 * @param config
	 *            the config to set
	 */
	private void setConfig(ConnectionConfiguration config) {
		this.config = config;
	}

	/**
	 * @return the connection
	 */
	private XMPPConnection getConnection() {
		return connection;
	}

	/**
	 * @param connection
	 *            the connection to set
	 */
	private void setConnection(XMPPConnection connection) {
		this.connection = connection;
	}

	/**
	 * @return the message
	 */
	private LiveNotification getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(LiveNotification message) {
		this.message = message;
	}

	/* (non-Javadoc)
	 * @see org.jivesoftware.smack.ConnectionListener#connectionClosed()
	 */
	public void connectionClosed() {
	}

	/* (non-Javadoc)
	 * @see org.jivesoftware.smack.ConnectionListener#connectionClosedOnError(java.lang.Exception)
	 */
	public synchronized void connectionClosedOnError(Exception exception) {
		// connect reads this flag and cause in its failure check and clears both when it starts.
		this.setConnectionFailed(true);
		this.setConnectionException(exception);
	}

	/**
	 * @return the connectionFailed
	 */
	private boolean isConnectionFailed() {
		return connectionFailed;
	}

	/**
	 * @param connectionFailed
	 *            the connectionFailed to set
	 */
	private void setConnectionFailed(boolean connectionFailed) {
		this.connectionFailed = connectionFailed;
	}

	/**
	 * @return the connectionException
	 */
	private Exception getConnectionException() {
		return connectionException;
	}

	/**
	 * @param connectionException
	 *            the connectionException to set
	 */
	private void setConnectionException(Exception connectionException) {
		this.connectionException = connectionException;
	}

	/**
	 * @return the rListener
	 */
	private JabberPacketReadListener getRListener() {
		return rListener;
	}

	/**
	 * @return the wListener
	 */
	private JabberPacketWriteListener getWListener() {
		return wListener;
	}

}
