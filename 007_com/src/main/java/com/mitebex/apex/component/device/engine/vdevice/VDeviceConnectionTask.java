/*
 * Accepts client socket connections on the configured receive port and hands each one to its own
 * inbound task. processMessages reads the settings, inbound task factory and facilitator from the
 * task environment, connects the transport, then loops accepting clients until shutdown, a null
 * accept or any exception, and disconnects afterwards. Shutdown is rechecked between steps, so a
 * client accepted while shutting down is never submitted.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.InboundTaskFacilitator;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.tasks.AbstractEngineTask;
import com.mitebex.apex.model.engines.settings.VDeviceEngineSetting;
import com.mitebex.foundation.log.ExceptionLogging;

import java.net.Socket;
import java.util.Properties;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class VDeviceConnectionTask extends AbstractEngineTask {
	
	@Override
	public EngineTransport createEngineTransport() {
		return new VDeviceConnectionTransport();
	}

	/**
	 * Main loop: accepts client connections and submits an inbound task for each
	 */
	@Override
	public void processMessages() {
		Properties properties = getEnvironment();
		
		VDeviceEngineSetting setting = (VDeviceEngineSetting) properties.get(strings[1]);
		// All three environment entries are required; a missing one raises an unrecoverable
		// transport exception before the transport is connected.
		if (setting == null)
			throw new TransportUnrecoverableException(logString(
					LogMessages.SMPP_MISSING_SETTINGS, new Object[0]));
		
		VDeviceInboundTaskFactory factory = (VDeviceInboundTaskFactory) properties.get(strings[0]);
		if (factory == null)
			throw new TransportUnrecoverableException(logString(
					LogMessages.SMPP_MISSING_SETTINGS, new Object[0]));
		
		InboundTaskFacilitator facilitator = (InboundTaskFacilitator) properties.get(strings[2]);
		if (facilitator == null)
			throw new TransportUnrecoverableException(logString(
					LogMessages.SMPP_MISSING_SETTINGS, new Object[0]));
		
		VDeviceConnectionTransport transport = (VDeviceConnectionTransport) getEngineTransport();
		transport.setServerSettings(setting);
		transport.connect();
		
		Socket client = null;

		// work loop
		while (!isShutdown()) {
			try {
				logDebug(LogMessages.VD_WAIT_FOR_CONNECTION, new Object[] { setting.getReceivePort() });
				client = transport.acceptConnection();
				// A null client ends the loop and leads straight to the disconnect below.
				if (client == null)
					break;
				
				// close on shutdown signal
				if (isShutdown())
					break;

				logDebug(LogMessages.VD_GET_CONNECTION_REQUEST, new Object[] { client
						.getInetAddress().getHostAddress() });
				
				// close on shutdown signal
				if (isShutdown())
					break;
				
				// A new inbound task is made for every accepted client; it gets the socket through
				// setClient, since no environment is passed.
				VDeviceInboundTask task = (VDeviceInboundTask) factory.createTask(getDeviceEngine(), null, null);
				task.setClient(client);
				
				// close on shutdown signal
				if (isShutdown())
					break;
				
				// submit the task
				facilitator.submit(task);

			} catch (Exception e) {
				// Passes the exception and the static join point to the exception logging aspect
				// before the error is logged.
				ExceptionLogging.aspectOf()
						.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
				// The error is logged only if not shutting down; in both cases the loop ends, so
				// any exception stops accepting.
				if (!isShutdown()) {
					logError(LogMessages.UNHANDLED_EXCEPTION, 
							new Object[] { getDeviceEngine().getProtocol().toString(), e });
				}
				break;
			}
		}
		
		// close the transport
		transport.disconnect();
	}

	/**
	 * Disconnects the transport
	 */
	@Override
	public void stop() {
		// The null check covers stop being called before a transport exists.
		EngineTransport transport = getEngineTransport();
		if (transport != null)
			transport.disconnect();
	}

	private static final String[] strings;

	private static final JoinPoint.EnclosingStaticPart joinPoint;

	static {
		// The five keys are decoded once at class load: entries 0 to 2 look up the environment, 3
		// and 4 build the join point factory.
		strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
		// join point passed to the exception logging aspect
		Factory clinitFactory;
		try {
			// A class that cannot be loaded makes class initialization fail with
			// ExceptionInInitializerError.
			clinitFactory = new Factory(strings[3], Class.forName(strings[4]));
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
		joinPoint = clinitFactory.makeESJP(decode(""),
				clinitFactory.makeMethodSig("", decode(""), strings[4], "", "", "", decode("")), 49);
	}

	/**
	 * Decodes an XOR-encoded string
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// A one-character string is XORed once more here, before the positional key below is
		// applied.
		if (chars.length == 1) {
			chars[0] ^= 0x3c;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles over five values by position, so index 5 reuses the key of index 0.
			switch (i % 5) {
			case 0:
				key = 59;
				break;
			case 1:
				key = 26;
				break;
			case 2:
				key = 94;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 60;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
