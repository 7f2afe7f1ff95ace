package com.mitebex.apex.component.device.engine.dtmf;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;

public class DtmfOutbondTaskFactory extends AbstractTaskFactory {
	/** Return a new instance of DtmfOutboundTask
	 * @return the new task
	 */
	public EngineTask getInstanceOfTask() {
		return new DtmfOutboundTask();
	}
}
