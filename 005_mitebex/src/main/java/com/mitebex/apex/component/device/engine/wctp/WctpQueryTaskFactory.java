/*
 * Supplies a fresh WctpQueryTask for each request, so query tasks share no instance state.
 */
package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;

/**
 * Creates {@link WctpQueryTask} instances.
 */
final class WctpQueryTaskFactory extends AbstractTaskFactory {

  /**
   * @see com.mitebex.apex.component.device.engine.AbstractTaskFactory#getInstanceOfTask(DeviceEngine,
   *      Resource, java.util.Properties)
   */
  public EngineTask getInstanceOfTask(DeviceEngine deviceEngine, Resource resource, Properties properties) {
    // The engine, resource and properties arguments are not used here. The task reads its work and
    // transport through its base-class accessors.
    WctpQueryTask engineTask = new WctpQueryTask();
    return engineTask;
  }

}
