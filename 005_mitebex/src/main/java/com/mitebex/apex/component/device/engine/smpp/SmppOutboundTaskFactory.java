/*
 * Picks the outbound SMPP task for a resource: a transceiver task when its server setting is in
 * combined mode, otherwise a transmit-only task. The setting is looked up by a name decoded once
 * when the class loads, and the same cast and null rules apply as for the inbound lookup.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;

import java.util.Properties;

public class SmppOutboundTaskFactory extends AbstractTaskFactory {
	private static final String settingName = decode("");

	@Override
	public EngineTask getInstanceOfTask(DeviceEngine engine, Resource engineResource, Properties given) {
		
		SmppServerSetting outboundSmppServerSetting = (SmppServerSetting) engineResource.getSetting(settingName);
		
		// Both concrete tasks are assigned to this type, so each must extend
		// AbstractBunchOutboundEngineTask for this to compile.
		AbstractBunchOutboundEngineTask smppEngineTask = null;
		// Every mode value other than the combined one falls to the transmitter task. The engine
		// and given arguments are unused.
		if (outboundSmppServerSetting.getMode() == SmppServerSetting.MODE_TRANS_RECEIVE_TOGETHER) {
			smppEngineTask = new SmppTransceiverOutboundTask();
		} else {
			smppEngineTask = new SmppTransmitterTask();
		}
		
		return smppEngineTask;
	}

	// Reverses the repeating five-value XOR mask applied to stored strings.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// Index modulo 5 selects the key: indexes 0 and 5 use 102, index 2 uses 109, and index 4
		// uses 13.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 102;
					break;
				case 1:
					key = 75;
					break;
				case 2:
					key = 109;
					break;
				case 3:
					key = 74;
					break;
				default:
					key = 13;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The result is interned, so repeated decodes of equal text yield the same String
		// instance.
		return new String(chars).intern();
	}

}
