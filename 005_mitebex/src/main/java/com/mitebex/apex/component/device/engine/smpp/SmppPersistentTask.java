/*
 * Records which live notification an SMPP message ID belongs to, then passes the notification
 * response event back to the SMPP device engine. The caller sets the engine, message ID, live
 * notification ID and event before run() is called. run() names the worker thread once and, unless
 * the engine skips its local database, replaces the stored entry for the message ID. It then marks
 * the event transient if the engine asks for that and hands the event to updateEvent.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractResourceManager;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class SmppPersistentTask extends TelviRoObject implements EngineTask {
    
    private SmppDeviceEngine deviceEngine;
    
    @Override
	public void setDeviceEngine(DeviceEngine deviceEngine) {
		// The cast means any engine that is not an SmppDeviceEngine throws ClassCastException
		// here, not later in run().
		this.deviceEngine = (SmppDeviceEngine) deviceEngine;
	}

	// Threads already named by this task type are not renamed again
    private static final String TASK_THREAD_NAME = decode("");
    private static final String THREAD_NAME_PREFIX = decode("");
    private static final String LOCAL_SAVE_LABEL = decode("");
	/**
	 * This counter is static, so every instance of this class shares it; each rename takes the
	 * next value, starting at 1.
	 */
	private static AtomicLong count = new AtomicLong();

    public SmppPersistentTask() {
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
        // The null test guards the startsWith call, so a thread with no name is renamed instead of
        // failing.
        if (Thread.currentThread().getName() == null 
        		|| !Thread.currentThread().getName().startsWith(TASK_THREAD_NAME)) {
            // The name is built from the prefix, the engine protocol, a separator and the counter
            // value, in that order.
            String taskThreadName = new StringBuilder(THREAD_NAME_PREFIX)
                .append(getDeviceEngine().getProtocol()).append("").append(count.addAndGet(1)).toString();
            Thread.currentThread().setName(taskThreadName);
        }
        
        if (!getDeviceEngine().isSkipLocalDatabase()) {
	        // Any entry already held for this message ID is deleted before the new mapping is
	        // saved, so the ID keeps only one entry. If the delete succeeds but the save throws,
	        // the entry is simply gone.
	        try {
	        	(getDeviceEngine()).getLocalStorage().delete(getSmppMessageID());
	        	(getDeviceEngine()).getLocalStorage().save(getSmppMessageID(), getLiveNotificationID());
	        }
	        catch (Exception e) {
	            // a local storage failure is only logged; the event update still goes on
	            logError(LogMessages.LOCAL_SAVE_FAILED, 
	            		new Object[] { LOCAL_SAVE_LABEL, 
	            				getLiveNotificationID(), e.getMessage()});
	        }        	
        }
        
        // The flag must be set before updateEvent so that the engine sees it.
        if (getDeviceEngine().isNotficationEventTransient()) {
            // Make it as transient.
            getEvent().setTransient(true);
        }
        
        // This runs whether or not the storage step failed; a null event reaches updateEvent
        // unless the transient branch above has already thrown.
        getDeviceEngine().updateEvent(getEvent());
	}
    
	@Override
	public void execute() {
	}

	/**
	 * These three fields have public setters and are read only through private getters, inside
	 * run().
	 */
	private String  smppMessageID;
	
	private long liveNotificationID;
	
    private ProcessNotificationResponseMessage event;

	private String getSmppMessageID() {
		return smppMessageID;
	}

	public void setSmppMessageID(String smppMessageID) {
		this.smppMessageID = smppMessageID;
	}

	private long getLiveNotificationID() {
		return liveNotificationID;
	}

	public void setLiveNotificationID(long liveNotificationID) {
		this.liveNotificationID = liveNotificationID;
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

	// Restores an obfuscated string constant
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys, chosen by its index mod 5. For example,
		// index 7 uses the key for 7 % 5 = 2, which is 3. A one-character input is XORed once more
		// before the loop, and interning makes equal results share one instance.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x24;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 16;
					break;
				case 1:
					key = 114;
					break;
				case 2:
					key = 3;
					break;
				case 3:
					key = 112;
					break;
				default:
					key = 36;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
