/*
 * Sends one keep-alive to the UCP server each time it runs. It builds a fresh
 * UcpSocketTimerTransport from the stored engine and settings, connects, frames the device
 * engine's keep-alive string with a reference, length, checksum and ETX, and sends it. The finally
 * block calls disconnect on both success and failure. The settings and device engine must be set
 * through the setters before run is called.
 */
package com.mitebex.apex.component.device.engine.ucp.sucp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabets;
import com.mitebex.apex.component.device.engine.ucp.AbstractUcpMessage;
import com.mitebex.apex.model.engines.settings.UcpSocketEngineSetting;

/**
 * Connects, sends the engine's keep-alive string as a UCP message and
 * disconnects again.
 */
public class UcpSocketTimerTask extends TelviRoObject implements Runnable {
	private UcpSocketEngineSetting settings;
	private UcpSocketDeviceEngine deviceEngine;
	private UcpSocketTimerTransport transport;

	// Encoded strings, decoded when the class is loaded
	private static final String[] STRINGS = { decode("") };

	public UcpSocketTimerTask() {
	}

	@Override
	public void run() {
		
		this.transport = new UcpSocketTimerTransport();
		transport.setDeviceEngine(deviceEngine);
		transport.setEngineSettings(settings);
		
		try {
			transport.connect();

			String keepAliveString = deviceEngine.getKeepAliveString();
			keepAliveString = keepAliveString.trim();
			// The reference comes from the transport's static counter shared by all transports,
			// reduced modulo 100 so it stays in 0..99; for example a counter value of 257 gives
			// 57.
			int tansRef = UcpSocketTransport.messageCount.incrementAndGet() % 100;
			// The length argument is the trimmed keep-alive length plus 11; for example a
			// 4-character string passes 15.
			String command = String.format(STRINGS[0], tansRef, keepAliveString.length() + 11, keepAliveString);
			int checkSum = AbstractUcpMessage.calculateChecksum(command);

			StringBuffer msg = new StringBuffer();
			msg.setLength(0);
			msg.append(command);

			// The high nibble and then the low nibble of the checksum index HEXITS; for example a
			// checksum of 0xA7 uses indices 10 and 7.
			msg.append(EngineAlphabets.HEXITS[checkSum >> 4 & 0x0F]);
			msg.append(EngineAlphabets.HEXITS[checkSum & 0x0F]);
			msg.append(AbstractUcpMessage.ETX_STR);
			
			transport.sendMessage(msg.toString());
		} catch (Exception e) {
			// On any failure the error is logged and the engine's connection manager is closed as
			// a whole, not only this transport's connection.
			logError(LogMessages.UCP_TIMER_CONNECTION_FAILED, e);

			// close connection through connectionManager
			getDeviceEngine().getConnectionManager().close();
		}
		finally{
			transport.disconnect();
		}
	}

	public UcpSocketEngineSetting getSettings() {
		return settings;
	}

	public void setSettings(UcpSocketEngineSetting settings) {
		this.settings = settings;
	}

	public UcpSocketDeviceEngine getDeviceEngine() {
		return deviceEngine;
	}

	public void setDeviceEngine(UcpSocketDeviceEngine deviceEngine) {
		this.deviceEngine = deviceEngine;
	}

	public UcpSocketTimerTransport getTransport() {
		return transport;
	}

	public void setTransport(UcpSocketTimerTransport transport) {
		this.transport = transport;
	}

	/**
	 * Each character is XORed with one of five fixed keys, picked by its position modulo 5.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x1e;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 26;
				break;
			case 1:
				key = 101;
				break;
			case 2:
				key = 82;
				break;
			case 3:
				key = 9;
				break;
			default:
				key = 30;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
