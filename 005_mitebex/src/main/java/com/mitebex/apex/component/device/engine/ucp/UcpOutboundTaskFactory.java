/*
 * Chooses the outbound task for the UCP engine from the configured protocol. If the protocol
 * equals SERIAL_PROTOCOL, ignoring case, it returns a serial-port task, and otherwise a socket
 * task. setProtocol must be called before getInstanceOfTask.
 */
package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.ucp.pucp.UcpSerialPortOutboundTask;
import com.mitebex.apex.component.device.engine.ucp.sucp.UcpSocketOutboundTask;

import java.util.Properties;

/**
 * The outbound task factory that creates a task for ucp engine based on the specific transport
 * protocol.
 *
 */
public class UcpOutboundTaskFactory extends AbstractTaskFactory {
	/**
	 * Set once, in the static block below, by XOR-ing each character with one of five keys by
	 * position.
	 */
	private static final String SERIAL_PROTOCOL;
	static {
		// decode the obfuscated protocol name with a cyclic five-value XOR
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 6;
				break;
			case 1:
				key = 7;
				break;
			case 2:
				key = 21;
				break;
			case 3:
				key = 102;
				break;
			default:
				key = 118;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		SERIAL_PROTOCOL = new String(chars).intern();
	}
	private String protocol;

	@Override
	public EngineTask getInstanceOfTask(DeviceEngine engine, Resource res, Properties properties) {
		// A null protocol throws NullPointerException here. Any value other than the serial name,
		// including an unknown one, falls through to the socket task.
		if (getProtocol().equalsIgnoreCase(SERIAL_PROTOCOL))
			return new UcpSerialPortOutboundTask();

		return new UcpSocketOutboundTask();
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
}
