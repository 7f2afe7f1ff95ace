package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;

// Generates WCTP Query tasks for Query notifications for the WCTP Engine
final class WctpQueryTaskFactory extends AbstractTaskFactory{

	@Override
	public EngineTask getInstanceOfTask() {
		
		return new WctpQueryTask();
	}
}
