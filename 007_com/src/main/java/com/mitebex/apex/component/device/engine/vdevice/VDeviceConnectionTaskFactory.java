/*
 * Supplies the base task factory with a new VDeviceConnectionTask on each call to
 * getInstanceOfTask.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;

/**
 * 
 * VDevice Task Factory
 *
 */
public class VDeviceConnectionTaskFactory extends AbstractTaskFactory {

	@Override
	public EngineTask getInstanceOfTask() {
		return new VDeviceConnectionTask();
	}
	
}
