/*
 * Creates a fresh GsmInboundTask on every getInstanceOfTask call, so each caller gets its own
 * session utility and message processor.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;

public class GsmInboundTaskFactory extends AbstractTaskFactory
{
	@Override
	public EngineTask getInstanceOfTask()
	{
		return new GsmInboundTask();
	}
}
