/*
 * Runs one device engine task on a worker thread: run renames the thread, calls execute, and logs
 * any exception that escapes unless shutdown was requested. execute creates the transport through
 * createEngineTransport, gives it the device engine, lets the subclass's processMessages do the
 * work, and then returns the resource to the resource manager. The device engine and resource
 * manager must be set before run, because their getters throw TelviRoUninitializedException when
 * unset. shutdown sets an atomic flag and then calls the subclass's stop, and the task thread
 * reads that flag in execute and run.
 */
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

public abstract class AbstractEngineTask extends TelviRoObject implements EngineTask
{
    protected static final String EMPTY_REPLY = decode("");
    private static final String TASK_THREAD_NAME = decode("");
    private static final String THREAD_NAME_PREFIX = decode("");

    private DeviceEngine deviceEngine;
    private Properties environment;
    private Resource resource;
    private AbstractResourceManager resourceManager;
    private EngineTransport engineTransport;
    /**
     * Atomic, so when shutdown sets the flag from another thread, the task thread sees it in
     * execute and run.
     */
    private AtomicBoolean shutdown = new AtomicBoolean(false);

    /**
     * Static, so all tasks share this counter for thread names, and the first thread renamed gets
     * number 1.
     */
    private static AtomicLong count = new AtomicLong(0);

    /**
     * Synchronized, so concurrent calls run stop one at a time. The flag is set before stop, so
     * when stopping makes processMessages fail or return, execute and run already see the
     * shutdown.
     */
    public synchronized void shutdown()
    {
        setShutdown(true);
        stop();
    }

    protected abstract void stop();

    @SuppressExceptionLogging
    public void run()
    {
        //
        // Name the thread after the engine protocol unless it already carries the task thread name.
        //
        if (Thread.currentThread().getName() == null || !Thread.currentThread().getName().startsWith(TASK_THREAD_NAME))
        {
            // The name is the prefix, then the protocol, then the counter; addAndGet returns the
            // incremented value, so the third thread renamed ends in 3.
            String threadName = new StringBuilder(THREAD_NAME_PREFIX).append(getDeviceEngine().getProtocol()).append("").append(count.addAndGet(1)).toString();
            Thread.currentThread().setName(threadName);
        }

        try
        {
            execute();
        }

        //
        // Anything that bubbles up this far is unexpected and is logged as an error,
        // unless the task is shutting down.
        //
        catch (Exception e)
        {
            // Failures caused by stopping the task, including the ShutdownException thrown by
            // execute, are dropped without logging.
            if (!isShutdown())
            {
                logError(LogMessages.UNHANDLED_EXCEPTION, new Object[] { getDeviceEngine().getProtocol().toString(), e });
            }
        }
    }

    @Override
    public void execute()
    {

        // The finally block runs on success, on exception and on shutdown, so the resource is
        // checked in once per execute. If the resource manager is unset, the exception thrown
        // there replaces any earlier one.
        try
        {
            // Each execute creates a new transport and replaces any earlier one;
            // getEngineTransport returns null until this line has run.
            setEngineTransport();
            getEngineTransport().setDeviceEngine(getDeviceEngine());
            processMessages();

            // When shutdown caused processMessages to return, this throws ShutdownException, so
            // callers of execute can tell it apart from normal completion.
            if (isShutdown())
            {
                throw new ShutdownException();
            }
        }
        finally
        {
            //
            // Always checkin resource.
            //
            getResourceManager().checkInResource(getResource());
        }
    }


    /**
     * Called after the transport has been created and bound to the device engine.
     */
    public abstract void processMessages();

    @Override
    public void setDeviceEngine(DeviceEngine deviceEngine)
    {
        this.deviceEngine = deviceEngine;
    }

    protected DeviceEngine getDeviceEngine()
    {
        if (deviceEngine == null) throw new TelviRoUninitializedException();
        return deviceEngine;
    }

    @Override
    public void setEnvironment(Properties environment)
    {
        this.environment = environment;
    }

    /**
     * Unlike the device engine, this is not checked and can return null.
     */
    protected Properties getEnvironment()
    {
        return environment;
    }

    @Override
    public void setResource(Resource resource)
    {
        this.resource = resource;
    }

    protected Resource getResource()
    {
        return resource;
    }

    @Override
    public void setResourceManager(AbstractResourceManager resourceManager)
    {
        this.resourceManager = resourceManager;
    }

    protected AbstractResourceManager getResourceManager()
    {
        if (resourceManager == null) throw new TelviRoUninitializedException();
        return resourceManager;
    }

    private void setEngineTransport()
    {
        this.engineTransport = createEngineTransport();
    }

    /**
     * execute does not call this, and it needs a transport to exist: before execute creates one,
     * getEngineTransport returns null and the first setter call fails.
     */
    protected void setEngineTransportEnvironment()
    {
        EngineTransport transport = getEngineTransport();
        transport.setEnvironment(getEnvironment());
        transport.setResource(getResource());
        transport.setEngineSettings(getDeviceEngine().getEngineSettings());
    }

    protected EngineTransport getEngineTransport()
    {
        return engineTransport;
    }

    /**
     * Returns the cause's message when the exception's own message is empty and a cause is present,
     * otherwise the exception's message.
     */
    protected String getErrorMessage(TransportRecoverableException e)
    {
        // The raw message alone decides the fallback: an exception with no raw message of its own,
        // wrapping a cause whose message is "timeout", yields "timeout".
        if (StringUtility.isEmptyString(e.getRawMessage()) && e.getCause() != null)
        {
            return e.getCause().getMessage();
        }
        return e.getMessage();
    }

    /**
     * Uses the same fallback as the recoverable overload.
     */
    protected String getErrorMessage(TransportUnrecoverableException e)
    {
        if (StringUtility.isEmptyString(e.getRawMessage()) && e.getCause() != null)
        {
            return e.getCause().getMessage();
        }
        return e.getMessage();
    }

    /**
     * Java picks the more specific transport overloads when the argument's static type is a
     * transport exception; if the cause has no message, this still returns null.
     */
    protected String getErrorMessage(Exception e)
    {
        if (StringUtility.isEmptyString(e.getMessage()) && e.getCause() != null)
        {
            return e.getCause().getMessage();
        }
        return e.getMessage();
    }

    private void setShutdown(boolean shutdown)
    {
        this.shutdown.set(shutdown);
    }

    public boolean isShutdown()
    {
        return this.shutdown.get();
    }

    //
    // Reverses the character masking applied to the string constants above.
    //
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // A one-character input is XORed with an extra key before the loop also applies its
        // positional key.
        if (chars.length == 1)
        {
            chars[0] ^= 0x74;
        }
        // The key repeats every five positions.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
