/*
 * Handles one finished SMPP notification result. run() gives the worker thread a protocol-tagged
 * name with a counter. Unless the engine skips its local database, it then replaces the
 * local-storage record for the SMPP message ID with the live notification ID. Finally it marks the
 * event transient if the engine asks for that and passes it back through updateEvent. The caller
 * must set the engine, event, message ID and notification ID before run(); most other EngineTask
 * hooks do nothing, and isShutdown always returns true.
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
	
	/**
	 * Prefix that run() looks for in the current thread name to tell whether the thread has
	 * already been named.
	 */
	private static final String TASK_THREAD_NAME = decode(keyChars(""));
	/**
	 * Shared by every instance, so each rename gets a distinct, rising suffix; addAndGet keeps it
	 * unique even when threads rename at the same time.
	 */
	private static AtomicLong count = new AtomicLong(0);
	
	private SmppDeviceEngine deviceEngine;
	private ProcessNotificationResponseMessage event;
	private String smppMessageID;
	private long liveNotificationID;

	@Override
	public void setDeviceEngine(DeviceEngine engine) {
		// Throws ClassCastException for any engine that is not an SmppDeviceEngine; run() needs
		// SMPP-specific calls such as getLocalStorage.
		this.deviceEngine = (SmppDeviceEngine) engine;
	}

	/**
	 * This isn't used.
	 */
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
		// A reused thread that already carries the prefix keeps its first name and number, instead
		// of taking a new number on every run.
		if (Thread.currentThread().getName() == null || !Thread.currentThread().getName().startsWith(TASK_THREAD_NAME)) {
			StringBuilder sb = new StringBuilder();
			sb.append(decode(keyChars(""))).append(getDeviceEngine().getProtocol()).append("").append(count.addAndGet(1));
	        Thread.currentThread().setName(sb.toString());
		}
		
		//Save notification, Success or failures.
		if (!getDeviceEngine().isSkipLocalDatabase()) {
			// Deleting before saving replaces any earlier mapping for the same message ID, so a
			// repeated result leaves one record that points at the latest notification ID.
			try {
				getDeviceEngine().getLocalStorage().delete(getSmppMessageID());
				getDeviceEngine().getLocalStorage().save(getSmppMessageID(), getLiveNotificationID());
			} catch (Exception e) {
				// A storage failure is only logged, so the event update below still runs.
				logError(LogMessages.LOCAL_SAVE_FAILED, decode(keyChars("")), getLiveNotificationID(), e.getMessage());
			}
		}
		// The flag is set on the event object itself before it is handed over, so the engine's
		// setting travels with the update.
		if (getDeviceEngine().isNotficationEventTransient()){
			getEvent().setTransient(true);
		}
		// Runs whether the local save succeeded, failed or was skipped.
		getDeviceEngine().updateEvent(getEvent());
	}

	@Override
	public void execute() {
		//Not used
	}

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

	// First step of decoding an encoded string constant.
	private static char[] keyChars(String text) {
		char[] chars = text.toCharArray();
		// Text shorter than two characters has its first char XORed with 0x1f before decode
		// applies its key cycle; longer text reaches decode unchanged.
		if (chars.length < 2) {
			chars[0] ^= 0x1f;
		}
		return chars;
	}

	// Second step of decoding an encoded string constant.
	private static String decode(char[] chars) {
		int index = 0;
		do {
			int key;
			// Each char is XORed with one of five keys chosen by its position modulo 5, so the
			// keys repeat every five chars; for example, index 7 gives 7 % 5 = 2 and key 27.
			switch (index % 5) {
				case 0:
					key = 53;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 117;
					break;
				default:
					key = 31;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		// intern returns the pooled String instance that has equal contents.
		return new String(chars).intern();
	}
	
}
