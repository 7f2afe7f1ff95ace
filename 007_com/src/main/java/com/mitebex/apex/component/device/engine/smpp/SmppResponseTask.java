/*
 * Hands one SMPP notification response back to its engine, without touching local storage. run()
 * names the worker thread with a prefix, the protocol and a shared counter, marks the event
 * transient if the engine asks for that, then passes it to updateEvent. The engine and event must
 * be set before run(); other hooks do nothing, and isShutdown always returns true.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.AbstractResourceManager;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class SmppResponseTask extends TelviRoObject implements EngineTask {

	/**
	 * Decodes straight from the text's chars, with no keyChars step before it.
	 */
	private static final String TASK_THREAD_NAME = decode("".toCharArray());
	private static AtomicLong count = new AtomicLong(0);
	
	private SmppDeviceEngine deviceEngine;
	private ProcessNotificationResponseMessage event;

	@Override
	public void setDeviceEngine(DeviceEngine engine) {
		this.deviceEngine = (SmppDeviceEngine) engine;
	}

	@Override
	public void setEnvironment(Properties environment) {
		//Not used
	}

	@Override
	public void setResourceManager(AbstractResourceManager resourceManager) {
		//Not used.
	}

	@Override
	public void setResource(Resource resource) {
		//Not used
	}

	@Override
	public EngineTransport createEngineTransport() {
		//This isn't used
		return null;
	}

	@Override
	public void shutdown() {
		//Not used
	}

	@Override
	public boolean isShutdown() {
		//This task is auto shutdown.
		return true;
	}

	@Override
	public void run() {
		if (Thread.currentThread().getName() == null || !Thread.currentThread().getName().startsWith(TASK_THREAD_NAME)) {
			StringBuilder sb = new StringBuilder();
			// The counter starts at 0 and addAndGet returns the new value, so the first rename
			// gets 1 and the third rename in the JVM gets 3.
			sb.append(TASK_THREAD_NAME).append("").append(getDeviceEngine().getProtocol()).append("").append(count.addAndGet(1));
	        Thread.currentThread().setName(sb.toString());
		}
		
		// Marked before updateEvent so the engine receives the flag on the object it is given.
		if (getDeviceEngine().isNotficationEventTransient()){
			getEvent().setTransient(true);
		}
		getDeviceEngine().updateEvent(getEvent());
	}

	@Override
	public void execute() {
		//Not used
	}

	public SmppDeviceEngine getDeviceEngine() {
		return deviceEngine;
	}

	private ProcessNotificationResponseMessage getEvent() {
		return event;
	}

	public void setEvent(ProcessNotificationResponseMessage event) {
		this.event = event;
	}

	// Decodes an encoded string constant.
	private static String decode(char[] chars) {
		int index = 0;
		do {
			int key;
			// Five keys rotate by position, so index 5 returns to key 74.
			switch (index % 5) {
				case 0:
					key = 74;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 120;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 102;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
	
}
