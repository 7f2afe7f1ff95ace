/*
 * Passes a notification response event back to the SMPP device engine without touching local
 * storage. The caller sets the engine and the event before run() is called. run() renames the
 * worker thread only the first time it carries this task type, marks the event transient if the
 * engine is configured that way, and then calls updateEvent.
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
    
    private SmppDeviceEngine deviceEngine;
    
    @Override
	public void setDeviceEngine(DeviceEngine deviceEngine) {
		// Passing an engine that is not an SmppDeviceEngine throws ClassCastException at this
		// cast.
		this.deviceEngine = (SmppDeviceEngine) deviceEngine;
	}

	// Threads already named by this task type are not renamed again
    private static final String TASK_THREAD_NAME = decode("");
	/**
	 * The counter is shared by all instances and numbers each renamed thread, starting at 1.
	 */
	private static AtomicLong count = new AtomicLong();

    public SmppResponseTask() {
    }

    @Override
    public void setEnvironment(Properties properties) {
    }

	@Override
	public void setResourceManager(AbstractResourceManager v) {
	}

	@Override
	public void setResource(Resource res) {
	}

	@Override
	public EngineTransport createEngineTransport() {
		return null;
	}

    @Override
    public void shutdown() {
    }

    @Override
	public boolean isShutdown() {
		return true;
	}

	@Override
    public void run() {
        if (Thread.currentThread().getName() == null 
        		|| !Thread.currentThread().getName().startsWith(TASK_THREAD_NAME)) {
            // The new name starts with TASK_THREAD_NAME itself, so the startsWith check above
            // matches it when a pooled thread runs another task of this type. That keeps the
            // thread from taking a new counter value each time.
            String taskThreadName = new StringBuilder(TASK_THREAD_NAME)
                .append("").append(getDeviceEngine().getProtocol()).append("").append(count.addAndGet(1)).toString();
            Thread.currentThread().setName(taskThreadName);
        }
        
        // The transient flag has to be set before updateEvent so the engine handles the event
        // accordingly. This line needs a non-null event.
        if (getDeviceEngine().isNotficationEventTransient()) {
            // Make it as transient.
            getEvent().setTransient(true);
        }
        
        getDeviceEngine().updateEvent(getEvent());
	}
    
	@Override
	public void execute() {
	}

	/**
	 * The event is set through the public setter and read only in run().
	 */
	private ProcessNotificationResponseMessage event;

	public SmppDeviceEngine getDeviceEngine() {
		return deviceEngine;
	}

	private ProcessNotificationResponseMessage getEvent() {
		return event;
	}

	public void setEvent(ProcessNotificationResponseMessage event) {
		this.event = event;
	}

	// Restores an obfuscated string constant
	private static String decode(String encoded) {
		// Unlike the other two decode methods, this one has no extra step for one-character input.
		// Each character is XORed only with the key for its index mod 5; for example, index 6 uses
		// the key for case 1, which is 72.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 32;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 99;
					break;
				default:
					key = 7;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
