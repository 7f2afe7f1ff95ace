/*
 * Configures and runs a SIP engine: start loads native speech libraries chosen by a system
 * property prefix, initializes the registration agent and queues a START command, while
 * updateEngineSettings and stop queue UPDATE and STOP commands on the same blocking queue. A
 * single CommandWorker thread, created by start when none exists, drains that queue in order. For
 * each command it waits until settings exist, then re-registers SIP accounts, sizes the outbound
 * resource pool and sets the inbound call reservation. The registration agent's stopNow flag lets
 * callers cut short registration work already running on the worker. After a STOP with nothing
 * else queued, the worker clears its own reference and ends.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipAttTTSWrapper;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipSapiASRWrapper;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipSapiTTSWrapper;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.SipEngineSetting;
import com.mitebex.apex.model.engines.settings.SipRegistrationSetting;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import com.mitebex.foundation.utility.StringUtility;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The <tt>SipConfigurationAgent</tt> class represents the configuration agent for SIP engine. 
 *
 */
public class SipConfigurationAgent extends AbstractConfigurationAgent
{

    //=================================================================
    //      CONSTANTS
    //=================================================================
    // Masked text constants, decoded once when the class is loaded.
    private static final String[] TEXT = {decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    /**
     * Milliseconds the worker sleeps between checks while the settings are still null and the
     * agent is not stopped.
     */
    static int WAIT_READY_TIMEOUT = 2000;

    /**
     * Worker threads are named with this prefix plus the next WORKER_ID value, so the first worker
     * gets suffix 1.
     */
    static String WORK_THREAD_PREFIX = decode(toChars(""));

    static AtomicInteger WORKER_ID = new AtomicInteger(0);

    //=================================================================
    //      PRIVATE MEMBERS
    //=================================================================
    private SipRegistrationAgent registrationAgent;

    /**
     * start, stop and updateEngineSettings add to this queue and the single CommandWorker takes
     * from it. It is unbounded, so add never blocks or fails for lack of capacity.
     */
    private LinkedBlockingQueue<CommandData> commands = new LinkedBlockingQueue<CommandData>();

    /**
     * Null means no worker thread is running. start creates one only in that case, and the worker
     * sets it back to null when it exits after a STOP.
     */
    private CommandWorker worker = null;

    //=================================================================
    //      OVERRIDDEN METHODS
    //=================================================================
    @Override
    public void updateEngineSettings(Configuration engineConfig)
    {
        ensureValidParameter(engineConfig);
        SipEngineSetting oldSettings = getSipSettings();
        // After stop, updates are dropped with a warning rather than queued, so a stopped engine
        // never re-registers because of a configuration change.
        if (isStopped())
        {
            logWarn(LogMessages.ENGINE_STOPPED_INVALID_UPDATE);
            return;
        }
        // Setting stopNow makes resetRegistrationService skip its remaining registrations, since
        // it checks isStopNow before each one. The worker clears the flag when it handles the
        // UPDATE.
        if (oldSettings.isEngineElementSettingChanged(engineConfig))
        {
            getRegistrationAgent().stopNow(true);
        }
        // The new configuration travels as extra data, and the worker compares it with the current
        // settings again when it processes the command.
        CommandData settingChangedCommand = new CommandData(EngineCommand.UPDATE, engineConfig);
        getCommands().add(settingChangedCommand);
    }

    @Override
    public void start()
    {
        super.start();
        try
        {
            // The lowercased value of the system property named by TEXT[0] picks the platform
            // branch. A null property value throws here, and the catch below rewraps that as
            // TelviRoUninitializedException.
            String property = System.getProperty(TEXT[0]).toLowerCase();
            if (property.startsWith(TEXT[1]))
            {
                // On the TEXT[1] branch both native wrappers are loaded, and start fails unless at
                // least one TTS engine name is reported. The ASR names are only logged.
                SipSapiTTSWrapper.loadLibrary();
                SipSapiASRWrapper.loadLibrary();
                String[] tts = SipSapiTTSWrapper.getAllTtsEngineName();
                if (tts == null || tts.length <= 0)
                {
                    throw new TelviRoUninitializedException(logString(LogMessages.TTS_NOT_DETECTED));
                }
                for (String name : tts)
                {
                    logInfo(LogMessages.TTS_VALID_NAME, name);
                }
                String[] asr = SipSapiASRWrapper.getAllAsrEngineName();
                for (String name : asr)
                {
                    logInfo(LogMessages.ASR_VALID_NAME, name);
                }
            }
            else if (property.startsWith(TEXT[2]))
            {
                // On the TEXT[2] branch only the Att TTS wrapper is loaded. Its engines are
                // checked later in resetRegistrationService against the configured server and
                // port.
                SipAttTTSWrapper.loadLibrary();
            }
            else
            {
                throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_OS));
            }
            getRegistrationAgent().initialize();
        }
        catch (Exception e)
        {
            // Every failure in the platform checks or in initialization surfaces as
            // TelviRoUninitializedException, so no START is queued and no worker is started.
            throw new TelviRoUninitializedException(e);
        }
        // Clears any stop request left by an earlier stop or update, so the registrations done for
        // START can proceed.
        getRegistrationAgent().stopNow(false);
        CommandData startEngineCommand = new CommandData(EngineCommand.START);
        getCommands().add(startEngineCommand);
        // If a worker already exists it is reused, which keeps a single consumer thread on the
        // queue.
        if (this.getWorker() == null)
        {
            this.setWorker(new CommandWorker(this));
            this.getWorker().start();
        }
    }

    @Override
    public void stop()
    {
        // The stop is signalled before STOP is queued, so a registration loop running on the
        // worker ends early. STOP itself runs only after the commands queued ahead of it.
        getRegistrationAgent().stopNow(true);
        CommandData stopEngineCommand = new CommandData(EngineCommand.STOP);
        getCommands().add(stopEngineCommand);
        super.stop();
    }

    /**
     * Runs on the worker thread. It tears down all services and registrations, then registers each
     * configured registration setting again.
     */
    @SuppressExceptionLogging
    void resetRegistrationService()
    {
        getRegistrationAgent().shutdownAllService();
        getRegistrationAgent().clear();
        SipEngineSetting settings = getSipSettings();
        // On platforms other than TEXT[1], TTS engines are queried from the configured server and
        // port. A null or empty list aborts the reset before any registration takes place.
        if (!System.getProperty(TEXT[0]).toLowerCase().startsWith(TEXT[1]))
        {

            //1st : get Tts and check data.
            String[] ttslist = SipAttTTSWrapper.getAllTtsEngineName(settings.getTtsEngineServer(), settings.getTtsEnginePort());
            if (ttslist != null && ttslist.length > 0)
            {
                for (String tts : ttslist)
                {
                    logInfo(LogMessages.TTS_VALID_NAME, tts);
                }
            }
            else
            {
                throw new TelviRoUninitializedException(logString(LogMessages.TTS_NOT_DETECTED));
            }

        }
        List<SipRegistrationSetting> regs = settings.getRegistationSettings();
        // Counts registrations that were attempted, including failed ones. For example, with three
        // settings and a stop requested while the first is registering, the count ends at 1.
        int numDestinationConfiged = 0;
        for (SipRegistrationSetting sr : regs)
        {
            if (!getRegistrationAgent().isStopNow())
            {
                try
                {
                    getRegistrationAgent().register(settings, sr);
                }
                catch (Exception e)
                {
                    // A failed registration is only logged, so the remaining settings are still
                    // tried.
                    logWarn(LogMessages.REGISTRATION_FAILED, e.getMessage());
                }
                numDestinationConfiged++;
            }
        }
        // The warning is logged only when at least one attempt was made and none registered. An
        // empty list, or a stop before the first attempt, logs nothing.
        if (getRegistrationAgent().getNumRegisteredSipService() == 0 && numDestinationConfiged > 0)
        {
            logWarn(LogMessages.NO_REGISTERED_INBOUND_SERVICE);
        }
    }

    /**
     * The resource pool holds the outbound share, maxNumOutboundJob minus maxInboundCall. With 10
     * and 4 the pool holds 6 resources; with 4 and 4 the remainder is 0 and the pool is emptied.
     * In both cases the work pool is reset to the full maxNumOutboundJob.
     */
    void startOutboundTaskFacilitator()
    {
        SipEngineSetting settings = getSipSettings();
        int maxOutboundJob = settings.getMaxNumOutboundJob();
        int remainder = maxOutboundJob - settings.getMaxInboundCall();
        if (remainder <= 0)
        {
            getResourceManager().removeAllResource();
            resetEngineWorkPool(maxOutboundJob);
            return;
        }
        // The pool is rebuilt only when its size differs from the remainder, so an unchanged
        // remainder keeps the existing resources.
        if (getResourceManager().getTotalResources() != remainder)
        {
            getResourceManager().removeAllResource();
            for (int i = 0; i < remainder; i++)
            {
                Resource resource = new Resource();
                // Each resource carries this agent's registration agent under SIP_REG_AGENT.
                resource.addSetting(SipResourceKey.SIP_REG_AGENT, this.getRegistrationAgent());
                getResourceManager().addResource(resource);
            }
        }
        resetEngineWorkPool(maxOutboundJob);
    }

    //=================================================================
    //      OVERRIDDEN METHODS
    //=================================================================

    @Override
    public EngineSetting createEngineSettings(Configuration engineElement)
    {
        return new SipEngineSetting(engineElement);
    }

    //=================================================================
    //      ACCESSIBLE METHODS
    //=================================================================
    public SipRegistrationAgent getRegistrationAgent()
    {
        return registrationAgent;
    }

    public void setRegistrationAgent(SipRegistrationAgent registrationService)
    {
        this.registrationAgent = registrationService;
    }

    LinkedBlockingQueue<CommandData> getCommands()
    {
        return commands;
    }

    /**
     * Synchronized on the agent. The cast relies on the current settings having been built by
     * createEngineSettings. The worker treats a null result as settings not yet ready.
     */
    synchronized SipEngineSetting getSipSettings()
    {
        return (SipEngineSetting) getCurrentSettings();
    }

    /**
     * Gives the command worker access to the stopped state of this agent.
     */
    boolean isAgentStopped()
    {
        return isStopped();
    }

    //=================================================================
    //      PRIVATE METHODS
    //=================================================================

    private synchronized CommandWorker getWorker()
    {
        return worker;
    }

    /**
     * Package-private so the worker can clear the reference itself when it exits.
     */
    synchronized void setWorker(CommandWorker worker)
    {
        this.worker = worker;
    }

    private static char[] toChars(String value)
    {
        char[] chars = value.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 5;
        }
        return chars;
    }

    private static String decode(char[] chars)
    {
        // Each char is XORed with a key chosen by its index modulo 5: index 0 and index 5 use 13,
        // and index 6 uses 102. Applying the same pass twice restores the input.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical pooled instance of the resulting text.
        return new String(chars).intern();
    }

/**
 * The <tt>CommandData</tt> class represents the command data for the command and worker thread
 *
 */
static class CommandData
{
    /**
     * START and STOP carry no extra data. UPDATE carries the new Configuration, which the worker
     * casts back.
     */
    private EngineCommand command;

    private Object extraData;


    CommandData(EngineCommand command)
    {
        this.command = command;
    }

    CommandData(EngineCommand command, Object extraData)
    {
        this.command = command;
        this.extraData = extraData;
    }

    EngineCommand getCommand()
    {
        return command;
    }

    Object getExtraData()
    {
        return extraData;
    }

}

/**
 * The <tt>CommandWorker</tt> class represents the command worker for the SIP engine. 
 *
 */
static class CommandWorker extends Thread
{
    // Masked text constants, decoded once when the class is loaded.
    private static final String[] TEXT = {decode(toChars("")), decode(toChars(""))};

    private final SipConfigurationAgent agent;

    CommandWorker(SipConfigurationAgent agent)
    {
        this.agent = agent;
    }

    @Override
    @SuppressExceptionLogging
    public void run()
    {
        // Names the thread once on entry. WORKER_ID is static, so the count runs across all
        // agents.
        Thread.currentThread().setName(SipConfigurationAgent.WORK_THREAD_PREFIX + SipConfigurationAgent.WORKER_ID.addAndGet(1));
        CommandData command;
        while (true)
        {
            try
            {
                // Polling with a two-second timeout instead of take means an empty poll just loops
                // again. The thread never exits because the queue is empty.
                command = agent.getCommands().poll(2, TimeUnit.SECONDS);
                if (command == null)
                {
                    continue;
                }
                boolean isReady = false;
                // The thread sleeps in steps of WAIT_READY_TIMEOUT until settings exist or the
                // agent is stopped.
                while (!isReady)
                {
                    if (agent.getSipSettings() == null && !agent.isAgentStopped())
                    {
                        Thread.sleep(SipConfigurationAgent.WAIT_READY_TIMEOUT);
                        continue;
                    }
                    // This check uses CommandWorker's own TEXT array. When the prefix does not
                    // match and the TTS server is empty, the thread returns and handles no further
                    // commands.
                    if (!System.getProperty(TEXT[1]).toLowerCase().startsWith(TEXT[0]))
                    {
                        if (StringUtility.isEmptyString(agent.getSipSettings().getTtsEngineServer()))
                        {
                            agent.logError(LogMessages.TTS_ATT_NO_SERVER);
                            // not perform following any further.
                            agent.logWarn(LogMessages.COMMAND_STOP);
                            return;
                        }
                    }
                    isReady = true;
                }
                if (command.getCommand() == EngineCommand.START)
                {
                    // START order: reset the registrations, size the outbound pool from the
                    // settings, then apply the inbound call reservation.
                    agent.resetRegistrationService();
                    SipEngineSetting setting = agent.getSipSettings();
                    agent.startOutboundTaskFacilitator();
                    agent.getRegistrationAgent().setMaxReservedInboundCall(setting.getMaxInboundCall());
                }
                else if (command.getCommand() == EngineCommand.STOP)
                {
                    agent.getRegistrationAgent().shutdownAllService();
                    agent.getRegistrationAgent().clear();
                    try
                    {
                        agent.getRegistrationAgent().unInitialize();
                    }
                    catch (IOException e)
                    {
                        agent.logWarn(LogMessages.FAIL_STOP_SIP_ENGINE);
                    }
                    // If more commands arrived, for example a start after this stop, the worker
                    // keeps running to process them instead of exiting.
                    if (agent.getCommands().peek() != null)
                    {
                        continue;
                    }
                    // The reference is cleared before returning, so a later start creates a fresh
                    // worker.
                    agent.setWorker(null);
                    agent.logWarn(LogMessages.COMMAND_STOP);// to notify thread ending.
                    return;
                }
                else if (command.getCommand() == EngineCommand.UPDATE && !agent.isAgentStopped())
                {
                    // Clears the stop request set by updateEngineSettings, so the re-registration
                    // below can run.
                    agent.getRegistrationAgent().stopNow(false);
                    Configuration config = (Configuration) command.getExtraData();
                    SipEngineSetting setting = agent.getSipSettings();
                    // A changed engine element triggers a full re-registration. Otherwise only the
                    // account properties are updated in place.
                    if (setting.isEngineElementSettingChanged(config))
                    {
                        agent.resetRegistrationService();
                    }
                    else
                    {
                        agent.getRegistrationAgent().changeAccountProperties(setting);
                    }
                    // The outbound pool is resized only when the outbound job count changed.
                    if (setting.isMaxNumOutboundJobChanged(config))
                    {
                        agent.startOutboundTaskFacilitator();
                    }
                    // adjust the inbound call max reserved
                    agent.getRegistrationAgent().setMaxReservedInboundCall(setting.getMaxInboundCall());
                }
            }
            catch (Throwable e)
            {
                // Any Throwable, including an interrupt during sleep or poll, is logged and the
                // loop continues. One failing command therefore does not end the worker.
                agent.logError(LogMessages.SIP_EXCEPTION, e.getMessage());
                agent.logStackTrace(e);
            }
        }
    }

    private static char[] toChars(String value)
    {
        char[] chars = value.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0xf;
        }
        return chars;
    }

    /**
     * Works like the outer decode but with its own key cycle, 12, 32, 88, 39 and 15 by index
     * modulo 5.
     */
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
}
