/*
 * Wraps a listener as an internal event; firing it calls the listener's onEventFired on whatever
 * thread fires the event.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.thread.InternalEvent;

public class DeviceEnginePeriodWorkEvent implements InternalEvent {
	private DeviceEnginePeriodWorkListener listener;

	public DeviceEnginePeriodWorkEvent(DeviceEnginePeriodWorkListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void fireEvent() {
		this.listener.onEventFired();
	}

}
