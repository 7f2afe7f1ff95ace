/*
 * Obtains an existing pooled connection for the configured server address and port, retrying with
 * a pause, and never binds a session itself; disconnect checks it back in.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;

public class SmppTransceiverOutboundTransport extends AbstractSmppOutboundTransport {

	private static int MAX_TRY_TIMES = 10;

	private static long TRY_INTERVAL = 1000; //milliseconds 

	@Override
	public void connect() {
		SmppServerSetting setting = (SmppServerSetting) getResource().getSetting("");
		// A null checkout or an invalid connection each cost one try. A sleep follows only a null
		// checkout, so ten empty checkouts wait about ten seconds.
		int tryTimes = MAX_TRY_TIMES;
		SmppConnection connection = getConnection();
		SmppConnectionManager connectionManager = ((SmppDeviceEngine) getDeviceEngine()).getConnectionManager();

		// If the transport already holds a connection, the loop is skipped and connect keeps it.
		while (tryTimes > 0 && connection == null) {
			connection = connectionManager.checkOutConnection(setting.getServerAddress(), setting.getServerPort());

			if (connection == null) {
				--tryTimes;
				try {
					Thread.sleep(TRY_INTERVAL);
				} catch (Exception e) {
					// An interrupted sleep becomes an unchecked exception and ends the retries at
					// once.
					throw new RuntimeException(e);
				}
			} else {
				if (connection.isConnectionValid()) {
					setConnection(connection);
				} else {
					// An invalid connection goes back to the pool, and the next checkout follows
					// with no pause.
					connection.checkIn();
					connection = null;
					--tryTimes;
				}
			}
		}

		if (getConnection() == null) {
			throw new TransportRecoverableException(
			    logString(LogMessages.SMPP_DUPLEX_SESSION_NOT_INITIALIZED));
		}
	}

	@Override
	public void disconnect() {
		if (getConnection() != null) {
			getConnection().checkIn();
		}
	}

}
