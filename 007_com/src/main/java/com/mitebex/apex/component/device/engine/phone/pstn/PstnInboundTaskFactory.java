/*
 * Builds inbound PSTN engine tasks. createInboundTask makes a contact job whose session is marked
 * inbound and pushes the engine's phone settings onto the resource's line wrapper. It then packs a
 * new phone service provider and the job into a Properties environment under the three keys in
 * STRINGS. createTask checks its three arguments and wires them into a fresh PstnInboundTask.
 * setDeviceEngine must be called before createInboundTask, because both the settings update and
 * the final createTask call read the stored engine.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.ContactJob;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.TaskFactory;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.engines.providers.PhoneServiceProvider;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.SessionType;

import java.util.Properties;

public class PstnInboundTaskFactory extends TelviRoObject implements TaskFactory {

	/**
	 * Engine used by createInboundTask both for its settings and as the task's engine; it stays
	 * null until setDeviceEngine is called.
	 */
	private PstnDeviceEngine deviceEngine;
	private PstnResourceManager resourceManager;
	/**
	 * Three environment keys, filled once by the static block below; createInboundTask reads
	 * indexes 0 to 2.
	 */
	private static final String[] STRINGS;

	// Decodes the encoded string table (XOR with a repeating five-value key)
	static {
		String[] decoded = new String[3];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int next = -1;
		outer: while (true) {
			int step = next;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int state;
			if (length <= 1) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					char[] work = buffer;
					int at = pos;
					while (true) {
						char c = work[at];
						int key;
						switch (pos % 5) {
							case 0:
								key = 43;
								break;
							case 1:
								key = 36;
								break;
							case 2:
								key = 85;
								break;
							case 3:
								key = 63;
								break;
							default:
								key = 107;
								break;
						}
						work[at] = (char) (c ^ key);
						pos++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					state = 1;
					continue;
				}
				if (limit <= pos) {
					String value = new String(buffer).intern();
					switch (step) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							next = 1;
							continue outer;
						case 1:
							target[index] = value;
							break outer;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							next = 0;
							continue outer;
					}
				}
				state = 0;
			}
		}
		STRINGS = decoded;
	}

	@Override
	public EngineTask createTask(DeviceEngine deviceEngine, Resource resource, Properties environment) {
		// The engine, the resource and the environment are checked in that order with the
		// inherited ensureValidParameter before any task object is built.
		ensureValidParameter(deviceEngine);
		ensureValidParameter(resource);
		ensureValidParameter(environment);

		// Each call returns a new task, and the factory keeps no reference to it.
		PstnInboundTask task = new PstnInboundTask();
		task.setDeviceEngine(deviceEngine);
		task.setEnvironment(environment);
		task.setResource(resource);
		return task;
	}

	public EngineTask createInboundTask(Resource resource, int sessionId) throws TelviRoNotFoundException {
		ContactJob job = makeInboundJob();
		// The line wrapper is updated before createTask runs, so the resource handed to the task
		// already carries the engine's phone settings.
		updateEngineSetting(resource);
		Properties properties = new Properties();
		// A new provider is created on every call, and the same job object is stored under both
		// the second and the third key, so both entries share one inbound contact session.
		properties.put(STRINGS[0], new PhoneServiceProvider());
		properties.put(STRINGS[1], job);
		properties.put(STRINGS[2], job);

		// This passes the stored engine rather than a parameter, which is why the engine must be
		// set on the factory first.
		return createTask(getDeviceEngine(), resource, properties);
	}

	private void updateEngineSetting(Resource resource) {
		// Both casts assume the engine's settings are a PhoneEngineSetting and the resource holds
		// a LineWrapper under PHONE_LINE_WRAPPER_OBJ; a value of another type throws
		// ClassCastException.
		PhoneEngineSetting engsetup = (PhoneEngineSetting) getDeviceEngine().getEngineSettings();
		LineWrapper lineWrapper = (LineWrapper) resource.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ
				.toString());
		lineWrapper.setPhoneSetting(engsetup);

	}

	private ContactJob makeInboundJob() {
		ContactJob job = new ContactJob();
		ContactSession inboundContactSession = new ContactSession();
		// Only the session type is set here; the session carries no other fields.
		inboundContactSession.setSessionType(SessionType.INBOUND);
		job.setContactSession(inboundContactSession);
		return job;
	}

	public PstnDeviceEngine getDeviceEngine() {
		return deviceEngine;
	}

	public void setDeviceEngine(PstnDeviceEngine deviceEngine) {
		this.deviceEngine = deviceEngine;
	}

	public PstnResourceManager getResourceManager() {
		return resourceManager;
	}

	public void setResourceManager(PstnResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}
}
