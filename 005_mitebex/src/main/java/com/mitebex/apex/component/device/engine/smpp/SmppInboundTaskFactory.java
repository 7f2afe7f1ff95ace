/*
 * Chooses the inbound SMPP task for a resource from the mode of a server setting, which it looks
 * up on that resource by name. The name is decoded once, when the class loads, and reused on every
 * call.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;

import java.util.Properties;

public class SmppInboundTaskFactory extends AbstractTaskFactory {
	private static final String settingName = decode("");

	@Override
	public EngineTask getInstanceOfTask(DeviceEngine engine, Resource engineResource, Properties given) {
		
		// The cast requires the setting stored under this name to be a SmppServerSetting,
		// otherwise it throws ClassCastException. If the lookup yields null, getMode below throws
		// NullPointerException.
		SmppServerSetting inboundSmppServerSetting = (SmppServerSetting) engineResource.getSetting(settingName);
		
		AbstractSmppInboundTask smppEngineTask = null;
		// Only the combined transmit-and-receive mode gets the transceiver task; every other mode
		// value gets a receive-only task. The engine and given arguments are not read.
		if (inboundSmppServerSetting.getMode() == SmppServerSetting.MODE_TRANS_RECEIVE_TOGETHER) {
			smppEngineTask = new SmppTransceiverInboundTask();
		} else {
			smppEngineTask = new SmppReceiverTask();
		}
		
		return smppEngineTask;
	}

	// Reverses the repeating five-value XOR mask applied to stored strings.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// Follows the same index-modulo-5 scheme as the other decoders, with its own keys: indexes
		// 0 and 5 use 39, and index 4 uses 73.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 39;
					break;
				case 1:
					key = 83;
					break;
				case 2:
					key = 24;
					break;
				case 3:
					key = 119;
					break;
				default:
					key = 73;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
