/*
 * Callback run when a period-work event is fired.
 */
package com.mitebex.apex.component.device.engine;

public interface DeviceEnginePeriodWorkListener {

	void onEventFired();
}
