package com.mitebex.apex.component.device.engine;

import java.util.Properties;

public interface TaskFactory {

    /** Creates an instance of an EngineTask */
    EngineTask createTask(DeviceEngine deviceEngine, Resource resource, Properties servicProperties);
}
