/*
 * Contract for running, periodically servicing and stopping the tasks of one device engine.
 */
package com.mitebex.apex.component.device.engine;

public interface TaskFacilitator {

    void setDeviceEngine(DeviceEngine deviceEngine);
    void setTaskFactory(TaskFactory taskFactory);
    
    void periodicWork();
        
    void stopAllTasks(long retryCount);
    
    void shutdown();
}
