package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.WorkRequest;
import com.mitebex.apex.component.communication.messages.ComponentMisconfigurationMessage;
import com.mitebex.apex.component.communication.messages.DeviceEngineOutOfResourceMessage;
import com.mitebex.apex.component.communication.messages.DeviceEnginePayloadMessage;
import com.mitebex.apex.component.communication.messages.DispatchCompleteMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceRequestMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.component.node.manager.ConfigurationActivityListener;
import com.mitebex.apex.component.thread.InternalEventTimer;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.thoughtworks.xstream.converters.ConversionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TimerTask;

/**
 * The <code>EngineManager</code> is responsible for setting up and maintaining a <code>DeviceEngine</code>.
 * <code>EngineManager</code> is responsible for maintaining the lifecycle of the underlying
 * <code>DeviceEngine</code> and <code>ConfigurationAgent</code> objects.<br/>
 */
public final class EngineManager extends NodeComponentImpl implements DeviceEnginePeriodWorkListener,
        ConfigurationActivityListener, Observer {

    private static final int SHUTDOWN_WAIT_TIME = 6; // Seconds.

    private static final int DEFAULT_NUMBER_FACILITATOR = 3;
    private static final int DEFAULT_INITIAL_COUNT = 5;

    private TaskFacilitator taskFacilitator1;
    private TaskFacilitator taskFacilitator2;
    private TaskFacilitator taskFacilitator3;
    private TaskFacilitator taskFacilitator4;
    private DeviceEngine deviceEngine;
    private LicenseService licenseService;
    private ConfigurationAgent configurationAgent;
    private AbstractResourceManager resourceManager;
    private boolean started;
    private int lastFreeResources = -1;
    private int lastCount = DEFAULT_INITIAL_COUNT;

    private int workRequestFrequency = 20000;
    private int shutdownTimeout = SHUTDOWN_WAIT_TIME;
    private DeviceEngineThreadPool engineThreadPool;
    private InternalEventTimer internalEventTimer;
    private DeviceEnginePeriodWorkEvent periodEvent = new DeviceEnginePeriodWorkEvent(this);
    private TimerTask periodTask;
    private long clusterId;

    private String clusterName;
    private boolean startWithError = false;
    private Throwable exceptionError;

    /**
     * Start this engine to get it up and processing messages.
     */
    @Override
    public void start() {
        startWithError = false;
        MessageProtocol deProtocol = getDeviceEngine().getProtocol();
        String protocol = deProtocol.toString();

        // Checks the number of installed device engine of the given messaging protocol
        // against the installed license types.
        if (getLicenseService().isDELicensingExceeded(deProtocol)) {
            // Stop the device engine, If the number of installed device engines
            // exceeds the amount per licensed for a particular tupe of messaging protocol.

            // error to log message.
            logError(LogMessages.DE_LICENSE_VALIDATION, new Object[] {protocol});

            // update requested node activity status to stopped.
            getNodeComponentContext().updateRequestedStatus(ActivityStatus.STOPPED);

            // inform stated condition to the noded.
            logDebug(LogMessages.DE_INFORM_STOPPED, new Object[] {protocol});
            stopped();
            return;
        }

        setClusterId(getNodeComponentModel().getNode().getClusterId());
        setClusterName(getNodeComponentModel().getNode().getClusterName());
        getDeviceEngine().getActiveOutboundTasks().start();
        // if engine already started, do nothing
        if (isStarted()) {
            logWarn(LogMessages.DE_STARTED_ALREADY, new Object[] {protocol});
            logDebug(LogMessages.DE_INFORM_STATED, new Object[] {protocol});
            started();
            return;
        }

        logInfo(LogMessages.DE_BEGIN_START, new Object[] {protocol});

        try {

            // start deviceEngine
            getDeviceEngine().start();

            getResourceManager().addObserver(this);

            // publish
            getNodeComponentContext().publish(ComponentMisconfigurationMessage.class);

            // kick the Configuration Agent to get it going.
            getConfigurationAgent().start();

            getNodeComponentContext().publish(WorkRequest.class);
            getNodeComponentContext().publish(ExternalServiceRequestMessage.class);
            getNodeComponentContext().publish(ExternalServiceMessage.class);
            getNodeComponentContext().publish(DispatchCompleteMessage.class);
            getNodeComponentContext().publish(DeviceEngineOutOfResourceMessage.class);

            // subscribe
            getNodeComponentContext().consume(ExternalServiceResponseMessage.class);

            restartPeriodTask(getWorkRequestFrequency());

            setStarted(true);
            setLastFreeResources(-1);

            logInfo(LogMessages.DE_START_FINISH, new Object[] {protocol});

        } catch (Exception e) {
            logError(LogMessages.UNHANDLED_EXCEPTION, new Object[] {protocol, e});

            startWithError = true;
            exceptionError = e;

        } catch (Error e) {
            logError(LogMessages.UNHANDLED_EXCEPTION, new Object[] {protocol, e});

            startWithError = true;
            exceptionError = e;
        }

        // inform started condition to the noded.
        logDebug(LogMessages.DE_INFORM_STATED, new Object[] {protocol});
        started();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateConfiguration(Configuration config) {
        super.updateConfiguration(config);

        String protocol = getDeviceEngine().getProtocol().toString();

        boolean hasError = false;
        // reset our counter so we can get work immediately vs. waiting to have one of our
        // facilitators run out of work.
        setLastCount(DEFAULT_INITIAL_COUNT);

        logInfo(LogMessages.DE_BEGIN_UPDATE, new Object[] {protocol});

        try {
            EngineSetting newSettings = createEngineSetting(config);
            setEngineSetting(newSettings, config);

            // validate the new settings.
            newSettings.checkData();

            // if WorkRequestFrequency has been set.
            if (newSettings.isWorkRequestFrequency(config)) {

                // Cache in millisecond.
                setWorkRequestFrequency(newSettings.getWorkRequestFrequency());

                restartPeriodTask(getWorkRequestFrequency());
            }
        } catch (TelviRoInvalidDataException apide) {
            hasError = true;
            exceptionError = apide;
            logError(LogMessages.DE_INVALID_DEVICE_ENGINE_SETTINGS_ERROR, new Object[] {apide});

        } catch (ConversionException ce) {
            hasError = true;
            exceptionError = ce;
            logError(LogMessages.DE_INVALID_DEVICE_ENGINE_SETTINGS_ERROR, new Object[] {ce});

        } catch (Exception e) {
            hasError = true;
            exceptionError = e;
            logError(LogMessages.UNHANDLED_EXCEPTION, new Object[] {getDeviceEngine().getProtocol().toString(), e});
        }

        if (hasError || startWithError) {
            logDebug(LogMessages.DE_HAS_ERROR_STOP, new Object[] {protocol});

            setStarted(true);

            if (exceptionError != null) {
                String errMsg = exceptionError.getMessage();
                getNodeComponentContext().post(new ComponentMisconfigurationMessage(errMsg,
                        getDeviceEngine().getComponentType()));
            }

            stop();
            getNodeComponentContext().updateRequestedStatus(ActivityStatus.STOPPED);
        }
    }

    /**
     * Tells the DeviceEngine to stop all of its threads/tasks.
     */
    @Override
    public synchronized void stop() {

        String protocol = getDeviceEngine().getProtocol().toString();

        getDeviceEngine().getActiveOutboundTasks().stop();

        if (isStarted()) {
            try {
                logInfo(LogMessages.DE_BEGIN_STOP, new Object[] {protocol});

                logDebug(LogMessages.DE_ACTION_STOP_PERIODIC, new Object[] {protocol});
                stopPeriodTask();
                logDebug(LogMessages.DE_ACTION_STOPPED_PERIODIC, new Object[] {protocol});

                logDebug(LogMessages.DE_ACTION_UPUBLISH, new Object[] {protocol});
                getNodeComponentContext().unpublish(ComponentMisconfigurationMessage.class);
                getNodeComponentContext().unpublish(ExternalServiceRequestMessage.class);
                getNodeComponentContext().unpublish(ExternalServiceMessage.class);
                getNodeComponentContext().unpublish(DispatchCompleteMessage.class);
                getNodeComponentContext().unpublish(DeviceEngineOutOfResourceMessage.class);
                getNodeComponentContext().unsubscribe(ExternalServiceResponseMessage.class);
                getNodeComponentContext().unsubscribe(DeviceEnginePayloadMessage.class);
                logDebug(LogMessages.DE_ACTION_UPUBLISHED, new Object[] {protocol});

                // stop the ConfigurationAgent
                logDebug(LogMessages.DE_ACTION_STOP_AGENT, new Object[] {protocol});
                getConfigurationAgent().stop();
                logDebug(LogMessages.DE_ACTION_STOPPED_AGENT, new Object[] {protocol});


                // -- DeviceEngine
                logDebug(LogMessages.DE_ACTION_STOP_DE, new Object[] {protocol});
                getDeviceEngine().stop();
                logDebug(LogMessages.DE_ACTION_STOPPED_DE, new Object[] {protocol});

                // -- TaskFacilitators
                logDebug(LogMessages.DE_ACTION_STOP_FAC, new Object[] {protocol});
                for (TaskFacilitator facilitator : getTaskFacilitators()) {
                    facilitator.shutdown();
                }
                logDebug(LogMessages.DE_ACTION_STOPPED_FAC, new Object[] {protocol});

                // -- ThreadPool
                logDebug(LogMessages.DE_ACTION_STOP_POOL, new Object[] {protocol});
                if (getEngineThreadPool() != null) {
                    getEngineThreadPool().setShutdownTimeout(getShutdownTimeout() * 1000);
                    getEngineThreadPool().stop();
                }
                logDebug(LogMessages.DE_ACTION_STOPPED_POOL, new Object[] {protocol});

            } catch (Exception e) {
                logWarn(LogMessages.DE_SHUTDOWN_EXCEPTION, new Object[] {protocol, e});
            }
            setStarted(false);

            logInfo(LogMessages.DE_STOP_FINISH, new Object[] {protocol});

        } else {
            logWarn(LogMessages.DE_STOPPED_ALREADY, new Object[] {protocol});
        }

        // inform stopped condition to the noded.
        logDebug(LogMessages.DE_INFORM_STOPPED, new Object[] {protocol});
        stopped();
    }

    // -------------------------
    // View/Controller Interaction
    // -------------------------

    /**
     * Sends an outbound message to the DeviceEngine.
     * 
     * @param message
     */
    public void sendOutboundMessage(DeviceEnginePayloadMessage message) {
        getDeviceEngine().sendOutboundMessage(message);
    }

    /**
     * Sends an {@link ExternalServiceResponseMessage} to the DeviceEngine.
     * 
     * @param message
     */
    public void processExternalServiceResponse(ExternalServiceResponseMessage message) {
        getDeviceEngine().processExternalServiceResponse(message);
    }

    /*
     * Called when the DeviceEnginePeriodEvent detects that an event has fired for work.
     */
    private void doPeriodicWork() {

        // Runs periodic work on the TaskFacilitators and DeviceEngine.
        for (TaskFacilitator facilitator : getTaskFacilitators()) {
            facilitator.periodicWork();
        }
        getDeviceEngine().periodicWork();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEventFired() {
        int freeResources = Math.min(getResourceManager().countAvailableResources(),
                getConfigurationAgent().getMaxConcurrentThread());

        if ((getLastFreeResources() == freeResources) && (getLastCount() <= 0)) {
            // no need to do anything.
        } else {
            // we always want to execute our delta check, so in
            // case our Facilitators keep running out of work to
            // do we still pull work even though the resource count
            // has not changed.
            if ((getLastFreeResources() != freeResources) && (getLastFreeResources() == 0)) {
                setLastCount(DEFAULT_INITIAL_COUNT);
            }

            int freeResourcesPerUnit = freeResources;

            RoutingCriteria criteria = new RoutingCriteria();
            criteria.put(RoutingProperty.PROTOCOL, getDeviceEngine().getProtocol().toString());
            criteria.put(RoutingProperty.NUM_RESOURCES, Integer.toString(freeResourcesPerUnit));
            criteria.put(RoutingProperty.CLUSTER_ID, Long.toString(this.getClusterId()));

            logDebug(LogMessages.RESOURCE_CHANGE_CRITERIA, new Object[] {freeResourcesPerUnit});

            // perform the subscribe.
            getNodeComponentContext().consume(DeviceEnginePayloadMessage.class, criteria);

            // save off how many resources we had last time to see when we
            // should stop pulling.
            setLastFreeResources(freeResources);

            setLastCount(getLastCount() - 1);
        }

        if (freeResources > 0) {
            getDeviceEngine().sendWorkRequestComponentEvent(this.getClusterId(), this.getClusterName(), freeResources);
        }

        doPeriodicWork();
    }

    // -------------------------
    // TaskFacilitator
    // -------------------------

    /**
     * Adds a TaskFacilitator to the Engine, verifies that we are under the maximum number of TaskFacilitatorS allowed.
     * 
     * @param facilitator
     *            to incorporate to this EngineManager.
     * 
     * @return true if the facilitator was added, false otherwise.
     */
    public boolean addFacilitator(TaskFacilitator facilitator) {
        boolean result = false;

        List<TaskFacilitator> list = getTaskFacilitators();

        if (list.size() < getTaskFacilitatorLimit()) {
            list.add(facilitator);
            result = true;
        }

        return result;
    }

    // -------------------------
    // Observer
    // -------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(Observable o, Object arg) {

        if (getResourceManager() == o) {
            synchronized (EngineManager.this) {
                this.notifyAll();
            }
        }
    }

    // -------------------------
    // Template Methods
    // -------------------------

    /**
     * Returns the limit on the number of TaskFacilitator that can be added to the EngineManager.
     * 
     */
    protected int getTaskFacilitatorLimit() {
        return DEFAULT_NUMBER_FACILITATOR;
    }

    // -------------------------
    // Dependency Setters
    // -------------------------

    /**
     * Sets the DeviceEngine for this component.
     * 
     * @param engine
     */
    public void setDeviceEngine(DeviceEngine engine) {
        this.deviceEngine = engine;
    }

    /**
     * Sets the ResourceManager for this component.
     * 
     * @param purchasedResources
     */
    public void setResourceManager(AbstractResourceManager purchasedResources) {
        this.resourceManager = purchasedResources;

    }

    // -------------------------
    // Internal Methods
    // -------------------------

    private EngineSetting createEngineSetting(Configuration config) {
        EngineSetting tmpSettings = getConfigurationAgent().getCurrentSettings();
        Configuration currSettings = null;

        EngineSetting newSetting;
        if (tmpSettings == null || tmpSettings.getSettings() == null) {
            currSettings = config;
        } else {
            // apply the given configuration as a delta on a copy of the current settings.
            currSettings = (Configuration) tmpSettings.getSettings().clone();
            currSettings.applyDeltaWithRemove(config);
        }
        newSetting = getConfigurationAgent().createEngineSettings(currSettings);

        return newSetting;
    }

    private void setEngineSetting(EngineSetting currentSetting, Configuration config) {
        // Setup the EngineSettings for the DeviceEngine.
        getDeviceEngine().setEngineSettings(currentSetting);
        // record the last built settings we used as our current frame of reference.
        getConfigurationAgent().setCurrentSettings(currentSetting);

        getConfigurationAgent().updateEngineSettings(config);

    }

    private ConfigurationAgent getConfigurationAgent() {
        if (configurationAgent == null) {
            throw new TelviRoUninitializedException();
        }
        return configurationAgent;
    }

    /**
     * @param configurationAgent
     */
    public void setConfigurationAgent(ConfigurationAgent configurationAgent) {
        this.configurationAgent = configurationAgent;
    }

    /**
     * Sets the started to the given state.
     * 
     * @param started
     *            the state to set
     */
    private synchronized void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Determine if this NodeComponentImpl has been started or not. This is set in the <code>start()</code> and
     * <code>stop()</code> methods.
     * 
     * @return the state of the started flag.
     */
    public synchronized boolean isStarted() {
        return this.started;
    }

    /**
     * Returns the DeviceEngine
     * 
     * @return deviceEngine
     */
    public DeviceEngine getDeviceEngine() {
        if (deviceEngine == null) {
            throw new TelviRoUninitializedException();
        }
        return deviceEngine;
    }

    private AbstractResourceManager getResourceManager() {
        if (this.resourceManager == null) {
            throw new TelviRoUninitializedException();
        }
        return this.resourceManager;
    }

    /**
     * @return the workRequestFrequency Time in milliseconds. Default: 20000 (20 seconds).
     */
    private int getWorkRequestFrequency() {
        return this.workRequestFrequency;
    }

    private void setWorkRequestFrequency(int frequency) {
        this.workRequestFrequency = frequency * 1000; // we need ms
    }

    /**
     * @return all TaskFacilitatorS for this component. Will not return null.
     */
    private List<TaskFacilitator> getTaskFacilitators() {

        List<TaskFacilitator> result = new ArrayList<TaskFacilitator>();

        if (getTaskFacilitator1() != null) {
            result.add(getTaskFacilitator1());
        }
        if (getTaskFacilitator2() != null) {
            result.add(getTaskFacilitator2());
        }
        if (getTaskFacilitator3() != null) {
            result.add(getTaskFacilitator3());
        }
        if (getTaskFacilitator4() != null) {
            result.add(getTaskFacilitator4());
        }

        return result;
    }

    /**
     * @return the shutdownTimeout in seconds.
     */
    public int getShutdownTimeout() {
        return shutdownTimeout;
    }

    /**
     * @param shutdownTimeout
     *            the shutdownTimeout in seconds.
     */
    public void setShutdownTimeout(int shutdownTimeout) {
        this.shutdownTimeout = shutdownTimeout;
    }

    /**
     * @return the engineThreadPool
     */
    public DeviceEngineThreadPool getEngineThreadPool() {
        return engineThreadPool;
    }

    /**
     * @param engineThreadPool
     *            the engineThreadPool to set
     */
    public void setEngineThreadPool(DeviceEngineThreadPool engineThreadPool) {
        this.engineThreadPool = engineThreadPool;
    }

    /**
     * @return the taskFacilitator1 Can be null.
     */
    private TaskFacilitator getTaskFacilitator1() {
        return taskFacilitator1;
    }

    /**
     * @param taskFacilitator1
     *            the taskFacilitator1 to set
     */
    public void setTaskFacilitator1(TaskFacilitator taskFacilitator1) {
        this.taskFacilitator1 = taskFacilitator1;
    }

    /**
     * @return the taskFacilitator2
     */
    private TaskFacilitator getTaskFacilitator2() {
        return taskFacilitator2;
    }

    /**
     * @param taskFacilitator2
     *            the taskFacilitator2 to set
     */
    public void setTaskFacilitator2(TaskFacilitator taskFacilitator2) {
        this.taskFacilitator2 = taskFacilitator2;
    }

    /**
     * @return the taskFacilitator3
     */
    private TaskFacilitator getTaskFacilitator3() {
        return taskFacilitator3;
    }

    /**
     * @param taskFacilitator3
     *            the taskFacilitator3 to set
     */
    public void setTaskFacilitator3(TaskFacilitator taskFacilitator3) {
        this.taskFacilitator3 = taskFacilitator3;
    }

    /**
     * @return the taskFacilitator4
     */
    private TaskFacilitator getTaskFacilitator4() {
        return taskFacilitator4;
    }

    /**
     * @param taskFacilitator4
     *            the taskFacilitator4 to set
     */
    public void setTaskFacilitator4(TaskFacilitator taskFacilitator4) {
        this.taskFacilitator4 = taskFacilitator4;
    }

    /**
     * @return the internalEventTimer
     */
    public InternalEventTimer getInternalEventTimer() {
        return internalEventTimer;
    }

    /**
     * @param internalEventTimer
     *            the internalEventTimer to set
     */
    public void setInternalEventTimer(InternalEventTimer internalEventTimer) {
        this.internalEventTimer = internalEventTimer;
    }

    private synchronized void stopPeriodTask() {
        if (getPeriodTask() != null) {
            getPeriodTask().cancel();
            setPeriodTask(null);

            // get rid of it now that hes stopped.
            getInternalEventTimer().purge();
        }
    }

    private synchronized void restartPeriodTask(long milliseconds) {

        if (getPeriodTask() != null) {
            getPeriodTask().cancel();
        }

        if (milliseconds < 0) {
            String protocol = getDeviceEngine().getProtocol().toString();
            throw new TelviRoInvalidDataException(logString(LogMessages.DE_INVALID_TIME_PERIOD, new Object[] {
                    milliseconds, protocol}));
        }

        // clear out the old tasks from the timer to free up space.
        getInternalEventTimer().purge();

        TimerTask task = getInternalEventTimer().schedule(getPeriodEvent(), 0L, milliseconds);

        setPeriodTask(task);

    }

    private void setPeriodTask(TimerTask task) {
        this.periodTask = task;
    }

    private TimerTask getPeriodTask() {
        return this.periodTask;
    }

    /**
     * @return the periodEvent
     */
    private DeviceEnginePeriodWorkEvent getPeriodEvent() {
        return periodEvent;
    }

    /**
     * @return the clusterId The cluster id being used by this engine.
     */
    private synchronized long getClusterId() {
        return clusterId;
    }

    /**
     * @param clusterId
     *            The cluster id being used by this engine.
     */
    private synchronized void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    private synchronized int getLastFreeResources() {
        return this.lastFreeResources;
    }

    private synchronized void setLastFreeResources(int lastFreeResources) {
        this.lastFreeResources = lastFreeResources;
    }

    /**
     * @return the lastCount
     */
    private int getLastCount() {
        return this.lastCount;
    }

    /**
     * @param lastCount
     *            the lastCount to set
     */
    private void setLastCount(int lastCount) {
        this.lastCount = lastCount;
    }

    /**
     * @return the clusterName. Can be null.
     */
    public String getClusterName() {
        return clusterName;
    }

    /**
     * @param clusterName
     *            the clusterName to set
     */
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * @return the licenseService
     */
    public LicenseService getLicenseService() {
        return licenseService;
    }

    /**
     * @param licenseService
     *            the licenseService to set
     */
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

}
