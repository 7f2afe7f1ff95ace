package com.mitebex.apex.component.device.engine.tasks;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractResourceManager;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.foundation.exceptions.ShutdownException;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@code AbstractEngineTask} provides the foundation for tasks that the {@link DeviceEngine} can process. It sets up the
 * transport to the device, runs the message logic and checks the resource back in when done.
 * 
 */
public abstract class AbstractEngineTask extends TelviRoObject implements EngineTask {
    protected static final String EMPTY_REPLY = decode("");
    private static final String TASK_THREAD_NAME = decode("");
    private static final String THREAD_NAME_PREFIX = decode("");

    private static AtomicLong count = new AtomicLong(0);

    private AtomicBoolean shutdown = new AtomicBoolean(false);

    private DeviceEngine deviceEngine;
    private Resource resource;
    private Properties environment;
    private AbstractResourceManager resourceManager;
    private EngineTransport engineTransport;

    /**
     * The internal message logic to process. This method must be implemented.
     */
    public abstract void processMessages();

    /**
     * Minimum effort to gracefully try and shutdown as quickly as possible, but only when necessary.
     */
    protected abstract void stop();

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void shutdown() {
        setShutdown(true);
        stop();
    }

    /**
     * Names the current {@link Thread} after the protocol if needed, then calls the internal {@link #execute()} method which
     * invokes the message logic. Uncaught exceptions are logged unless the task has been shut down.
     */
    @Override
    @SuppressExceptionLogging
    public void run() {
        // if this task is running on its own thread name it based on its protocol type
        if (Thread.currentThread().getName() == null
                || !Thread.currentThread().getName().startsWith(TASK_THREAD_NAME)) {
            String name = new StringBuilder(THREAD_NAME_PREFIX).append(getDeviceEngine().getProtocol()).append("")
                    .append(count.addAndGet(1)).toString();
            Thread.currentThread().setName(name);
        }

        try {
            execute();
        } catch (Exception e) {
            if (!this.isShutdown()) {
                logError(LogMessages.UNHANDLED_EXCEPTION, new Object[] { getDeviceEngine().getProtocol().toString(), e });
            }
        }
    }

    /**
     * This method
     * 
     * <ul>
     * <li>sets up the transport to the Device</li>
     * <li>processes the message logic</li>
     * <li>throws a {@link ShutdownException} if the task has been shut down</li>
     * <li>checks the resource back in to the resource manager</li>
     * </ul>
     */
    @Override
    public void execute() {
        try {
            setEngineTransport();
            getEngineTransport().setDeviceEngine(getDeviceEngine());
            processMessages();
            if (isShutdown()) {
                throw new ShutdownException();
            }
        } finally {
            getResourceManager().checkInResource(getResource());
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDeviceEngine(DeviceEngine deviceEngine) {
        this.deviceEngine = deviceEngine;
    }

    /**
     * @return the DeviceEngine
     * @throws TelviRoUninitializedException
     *             if the DeviceEngine was not initialized
     */
    protected DeviceEngine getDeviceEngine() {
        if (deviceEngine == null) {
            throw new TelviRoUninitializedException();
        }

        return deviceEngine;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnvironment(Properties environment) {
        this.environment = environment;
    }

    /**
     * @return the EngineTask/TransportSession scoped environment variables
     */
    protected Properties getEnvironment() {
        return environment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * @return the resource used by this task
     */
    protected Resource getResource() {
        return resource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setResourceManager(AbstractResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * @return the ResourceManager
     * @throws TelviRoUninitializedException
     *             if the ResourceManager was not initialized.
     */
    protected AbstractResourceManager getResourceManager() {
        if (resourceManager == null) {
            throw new TelviRoUninitializedException();
        }

        return resourceManager;
    }

    /**
     * Creates the transport for this task via {@code createEngineTransport()}.
     */
    private void setEngineTransport() {
        this.engineTransport = createEngineTransport();
    }

    /**
     * Sets the current {@link EngineTask}s environment variables onto the current {@link EngineTransport}.
     */
    protected void setEngineTransportEnvironment() {
        EngineTransport engineTransport = getEngineTransport();
        engineTransport.setEnvironment(getEnvironment());
        engineTransport.setResource(getResource());
        engineTransport.setEngineSettings(getDeviceEngine().getEngineSettings());
    }

    /**
     * @return the Transport used to communicate with devices
     */
    protected EngineTransport getEngineTransport() {
        return this.engineTransport;
    }

    /**
     * @param e
     *            the exception thrown by an {@code EngineTransport}
     * @return the cause's message if the raw message is empty and a cause exists, otherwise the message of the
     *         {@link TransportRecoverableException}
     */
    protected String getErrorMessage(TransportRecoverableException e) {
        return (StringUtility.isEmptyString(e.getRawMessage()) && e.getCause() != null)
                ? e.getCause().getMessage()
                : e.getMessage();
    }

    /**
     * @param e
     *            the exception thrown by an {@code EngineTransport}
     * @return the cause's message if the raw message is empty and a cause exists, otherwise the message of the
     *         {@link TransportUnrecoverableException}
     */
    protected String getErrorMessage(TransportUnrecoverableException e) {
        return (StringUtility.isEmptyString(e.getRawMessage()) && e.getCause() != null)
                ? e.getCause().getMessage()
                : e.getMessage();
    }

    /**
     * @param e
     *            the exception thrown by an {@code EngineTransport}
     * @return the cause's message if the message is empty and a cause exists, otherwise the message of the {@link Exception}
     */
    protected String getErrorMessage(Exception e) {
        return (StringUtility.isEmptyString(e.getMessage()) && e.getCause() != null)
                ? e.getCause().getMessage()
                : e.getMessage();
    }

    private void setShutdown(boolean shutdown) {
        this.shutdown.set(shutdown);
    }

    /**
     * 
     * @return true if this task has been shutdown
     */
    @Override
    public boolean isShutdown() {
        return shutdown.get();
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4e;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 6;
                break;
            case 1:
                key = 18;
                break;
            case 2:
                key = 35;
                break;
            case 3:
                key = 74;
                break;
            default:
                key = 78;
                break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
