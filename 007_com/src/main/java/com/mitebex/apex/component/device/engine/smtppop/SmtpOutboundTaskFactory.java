/*
 * Supplies a new SmtpOutboundTask on each getInstanceOfTask call, so tasks share no attachment
 * flag or processor state.
 */
package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;

final class SmtpOutboundTaskFactory extends AbstractTaskFactory {
	public EngineTask getInstanceOfTask() {
		return new SmtpOutboundTask();
	}
}
