/*
 * Supplies the engine with a fresh SipInboundTask each time a task instance is requested.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;

public class SipInboundTaskFactory extends AbstractTaskFactory {
  @Override
  public EngineTask getInstanceOfTask() {
    return new SipInboundTask();
  }
}
