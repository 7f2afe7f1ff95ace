/*
 * Gives a transmitter connection by reusing a pooled one once the pool is full, or else by binding
 * a new session. A new session is registered with the engine's connection manager, starts
 * enquiring and gets a session start time. disconnect unbinds only on timeout or an invalid
 * connection.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.SessionUtility;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;
import org.smpp.pdu.BindTransmitter;

public class SmppTransmitterTransport extends AbstractSmppOutboundTransport {
	/** Utility for session. */
	private final SessionUtility sessionUtility = new SessionUtility();

	@Override
	public void connect() {
		SmppDeviceEngine deviceEngine = (SmppDeviceEngine) getDeviceEngine();
		SmppServerSetting setting = (SmppServerSetting) getResource().getSetting("");
		SmppConnection connection = null;

		// With a configured count of 3, a pool of 2 leads to a new bind, while a pool of 3 tries a
		// checkout; a null checkout still falls back to a bind.
		if (deviceEngine.getConnectionManager().getNumberConnection() >= deviceEngine.getNumberConnections()) {
			connection = deviceEngine.getConnectionManager()
			    .checkOutConnection(setting.getServerAddress(), setting.getServerPort());
		}

		if (connection == null) {
			BindTransmitter bind = new BindTransmitter();
			logDebug(LogMessages.SMPP_BIND_AS, "");
			setServer(setting);
			connection = doSmppConnection(bind);

			deviceEngine.getConnectionManager().addAndRemoveInvalidConnection(connection);
			connection.startEnquire();
			// Held like a pooled connection, so the task's checkIn after sending releases it.
			connection.checkOut();

			// isSessionTimeout in disconnect measures from the session start recorded here.
			getSessionUtility().startSession(getResource());
		}

		setConnection(connection);
	}

	@Override
	public void disconnect() {
		SmppConnection connection = getConnection();
		// Otherwise the connection stays with the manager for later sends.
		if (connection != null
		    && (getSessionUtility().isSessionTimeout(getResource()) || !connection.isConnectionValid())) {
			((SmppDeviceEngine) getDeviceEngine()).getConnectionManager().removeConnection(connection);
			doSmppDisconnect();
		}
	}

	private SessionUtility getSessionUtility() {
		return sessionUtility;
	}
}
