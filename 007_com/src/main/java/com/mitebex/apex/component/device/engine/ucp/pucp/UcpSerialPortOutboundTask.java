/*
 * Builds the transport used to send UCP traffic over a serial port. A new serial driver gets a
 * logger tagged with the task's class and is wrapped in a UcpSerialPortTransport, which also
 * receives a phone-class handler read from the task resource's settings.
 */
package com.mitebex.apex.component.device.engine.ucp.pucp;

import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.component.device.engine.ucp.AbstractUcpOutboundTask;
import com.mitebex.foundation.log.LogProxy;

public class UcpSerialPortOutboundTask extends AbstractUcpOutboundTask {

	private static final String phoneClassSettingName = decode("");

	/**
	 * Each call makes a new driver and transport and reads the phone-class setting again.
	 */
	public EngineTransport createEngineTransport() {
		SerialPortDriver driver = new SerialPortDriver();
		driver.setLog(new LogProxy(getClass()));

		UcpSerialPortTransport transport = new UcpSerialPortTransport();
		transport.setPhoneClass(getPhoneClass());
		transport.setPortDriver(driver);

		return transport;
	}

	private PhoneClassHandler getPhoneClass() {

		// A setting that is not a PhoneClassHandler fails here with ClassCastException.
		return (PhoneClassHandler) getResource().getSetting(phoneClassSettingName);
	}

	// Unmasks a stored string by XOR-ing each character with a rotating key.
	private static String decode(String masked) {
		int[] mask = { 119, 19, 16, 92, 102 };
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// The index modulo 5 cycles the key, so character 5 reuses mask[0].
			chars[i] = (char) (chars[i] ^ mask[i % 5]);
		}
		return new String(chars).intern();
	}
}
