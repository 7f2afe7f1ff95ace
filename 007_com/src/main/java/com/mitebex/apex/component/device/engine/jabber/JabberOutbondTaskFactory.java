/*
 * Gives the task factory a new JabberOutboundTask on every call, so tasks never share state.
 */
package com.mitebex.apex.component.device.engine.jabber;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;

public class JabberOutbondTaskFactory extends AbstractTaskFactory {

	public EngineTask getInstanceOfTask() {
		return new JabberOutboundTask();
	}

}
