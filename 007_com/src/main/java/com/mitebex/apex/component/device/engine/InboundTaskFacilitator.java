package com.mitebex.apex.component.device.engine;

/**
 * InboundTaskFacilitator route the pending task to Device engine worker thread pool for execution.
 * 
 *
 */
public class InboundTaskFacilitator extends AbstractTaskFacilitator {

    public InboundTaskFacilitator() {
        super();
    }

    @Override
    public void periodicWork() {
        // No periodic work for inbound tasks
    }

    /**
     * Submits the task and loads its resource manager.
     */
    public void submit(EngineTask task) {
        submitAndLoadResourceManager(task);
    }

}
